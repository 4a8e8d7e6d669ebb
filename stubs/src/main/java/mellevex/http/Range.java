// Stand-in for the archive platform's byte-range sender (mellevex.http.Range): sends a file whole, or
// the one byte range that the request's Range header asks for (206, or 416 past the end).
package mellevex.http;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Range {
    private static final Pattern BYTES = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public Range(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void sendRequestedRange(String fileName) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            long length = file.length();
            long first = 0;
            long last = length - 1;
            Matcher m = BYTES.matcher(String.valueOf(request.getHeader("Range")).trim());
            response.setHeader("Accept-Ranges", "bytes");
            if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
                if (m.group(1).isEmpty()) {
                    first = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    first = Long.parseLong(m.group(1));
                    last = m.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(m.group(2)));
                }
                if (first > last) {
                    response.setHeader("Content-Range", "bytes */" + length);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
            }
            byte[] data = new byte[(int) (last - first + 1)];
            file.seek(first);
            file.readFully(data);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        }
    }
}
