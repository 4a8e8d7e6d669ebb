// Stand-in for the layout engine's part of a layout (mellevex.layout.LayoutPart): one line of a
// layout definition (see LayoutDescriptor), handed to the macro it creates.
package mellevex.layout;

public class LayoutPart {
    public final String layoutType;
    public final String definition;

    public LayoutPart(String layoutType, String definition) {
        this.layoutType = layoutType;
        this.definition = definition;
    }
}
