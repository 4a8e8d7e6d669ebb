// Stand-in for the layout engine's base of button macros (mellevex.layout.macro.button.ButtonMacro):
// the engine creates a macro for its part of a layout, checks and inits it, and asks it for its HTML.
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

public abstract class ButtonMacro {
    protected final LayoutPart parser;

    public ButtonMacro(LayoutPart parser) {
        this.parser = parser;
    }

    public abstract void init() throws IMException;

    public abstract String getHtml(String spaces, OperatingMode mode, LayoutDataSource ds, String parms);

    public abstract void checkProperties() throws IMException;
}
