// Stand-in for the archive platform's upload parser (mellevex.util.MultipartRequest): parses a
// multipart/form-data request with commons-fileupload; a file part is stored under dir and its
// parameter value is the stored file's path.
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartRequest {
    private final boolean multiPart;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    public MultipartRequest(HttpServletRequest request, String dir) throws IOException {
        multiPart = ServletFileUpload.isMultipartContent(request);
        if (!multiPart) {
            return;
        }
        try {
            int n = 0;
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory(0, new File(dir))).parseRequest(request)) {
                if (item.isFormField()) {
                    parameters.put(item.getFieldName(), item.getString("UTF-8"));
                } else {
                    File stored = new File(dir, "part" + (++n));
                    item.write(stored);
                    parameters.put(item.getFieldName(), stored.getPath());
                    fileNames.put(item.getFieldName(), item.getName());
                }
                item.delete();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public boolean isMultiPart() {
        return multiPart;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The file name that the client gave for a file part, or null. */
    public String getFileNameFor(String name) {
        return fileNames.get(name);
    }

    /** Removes the stored file parts. */
    public void cleanup() {
        for (String name : fileNames.keySet()) {
            new File(parameters.get(name)).delete();
        }
    }
}
