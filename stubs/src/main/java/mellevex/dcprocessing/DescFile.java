// Stand-in for an object's DICOM descriptor (mellevex.dcprocessing.DescFile). The descriptor of the
// object <file> of study <study> is REPOSITORY_DATA/<study>/<file>.desc, a text file of KEY=value
// lines; a line "---" starts the next entry (one per frame). Keys used: SOPInstanceUID,
// SeriesInstanceUID, SeriesNumber, SeriesDescription, Modality, InstanceNumber, NumberOfFrames,
// Rows, Columns, BitsAllocated, BitsStored, SamplesPerPixel, PhotometricInterpretation,
// PixelSpacing (row\col mm), SliceThickness, ImagePositionPatient (x\y\z),
// ImageOrientationPatient (six values), FrameOfReferenceUID, RescaleSlope, RescaleIntercept,
// WindowCenter, WindowWidth.
package mellevex.dcprocessing;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import mellevex.util.RepositoryHandler;

public class DescFile extends Vector<DescEntry> {
    private final String path;

    public DescFile(String study, String file) {
        this.path = RepositoryHandler.getLocation(RepositoryHandler.DATA, study + "/" + file + ".desc");
    }

    public void load() throws InterruptedException, IOException {
        clear();
        DescEntry entry = new DescEntry();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.equals("---")) {
                    add(entry);
                    entry = new DescEntry();
                } else if (line.indexOf('=') > 0) {
                    entry.values.setProperty(line.substring(0, line.indexOf('=')).trim(),
                            line.substring(line.indexOf('=') + 1).trim());
                }
            }
        }
        if (!entry.values.isEmpty() || isEmpty()) {
            add(entry);
        }
    }
}
