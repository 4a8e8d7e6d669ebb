// Stand-in for the platform's stored frame (mellevex.dcprocessing.Frame): a frame's image file.
package mellevex.dcprocessing;

public class Frame {
    private final String imageFileName;

    public Frame(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImageFileName() {
        return imageFileName;
    }
}
