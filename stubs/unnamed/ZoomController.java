// Stand-in for the scanner plugin's zoom callback owner: links zoom suggestions to an analyzer.
package unnamed;

public final class ZoomController {
    public final BarcodeAnalyzer analyzer;

    public ZoomController(BarcodeAnalyzer analyzer) { this.analyzer = analyzer; }
}
