// 替身：cocos2d-x 引擎的 Activity。真正的引擎（C++ 游戏与渲染）不在本项目中，
// 这里只做本项目用到的部分：建内容视图、放入 onCreateView() 返回的游戏视图、提供 getContext()。
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the real cocos2d-x activity, which also starts its native engine here, this stub
        // only stores the context and shows the view.
        sContext = this;
        //游戏画面铺满整个内容视图
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
