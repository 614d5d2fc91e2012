// 替身：cocos2d-x 引擎的游戏画面。只是一个没有渲染器的 GLSurfaceView，不绘制游戏。
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Only the Context constructor is given; cocos2d-x's view also takes an AttributeSet.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
