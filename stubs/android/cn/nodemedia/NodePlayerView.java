// Stand-in for NodeMediaClient-Android (cn.nodemedia, an RTMP/HTTP stream player): the view a player draws into.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Where a NodePlayer's video would be drawn. The stand-in player decodes nothing, so the view
 * stays empty; it keeps the render settings it is given.
 */
public class NodePlayerView extends FrameLayout {
    public enum RenderType { SURFACEVIEW }

    public enum UIViewContentMode { ScaleToFill }

    private RenderType renderType;
    private UIViewContentMode contentMode;

    public NodePlayerView(Context context) {
        super(context);
    }

    public NodePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public void setUIViewContentMode(UIViewContentMode contentMode) {
        this.contentMode = contentMode;
    }
}
