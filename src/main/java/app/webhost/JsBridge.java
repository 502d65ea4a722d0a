package app.webhost;

/**
 * The object the page reaches as window.native.
 */
public final class JsBridge {
    public final WebHostFragment fragment;

    public JsBridge(WebHostFragment fragment) {
        this.fragment = fragment;
    }
}
