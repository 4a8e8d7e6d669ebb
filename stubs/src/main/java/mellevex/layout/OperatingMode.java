// Stand-in for the layout engine's rendering mode (mellevex.layout.OperatingMode); the engine renders HTML.
package mellevex.layout;

public enum OperatingMode {
    HTML
}
