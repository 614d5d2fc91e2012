/*
 * A manual launcher rather than a check: it stands in for the C++ game and opens the pdf named by
 * the pdf system property. The request is the same gjjlfz-joined string AppActivityTest uses, with
 * /viewer.html and header value 100 fixed. waitShown follows each step, so the printed page label
 * is read only after rendering has finished.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertNotNull;

import com.HangXunSpace.combinehxchess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//启动示例：代替 C++ 游戏一方，在 Robolectric 中启动 AppActivity，
//打开 -Dpdf=FILE 给出的 pdf，翻一页并打印页码。
//mvn -B test -Dtest=GameHost -Dpdf=FILE
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() {
        String pdf = System.getProperty("pdf");
        assertNotNull("用 -Dpdf=FILE 指定 pdf 文件", pdf);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.initAndShowWebView(pdf + "gjjlfz" + "/viewer.html" + "gjjlfz" + "100" + "gjjlfz" + activity.getFileName(pdf));
        AppActivityTest.waitShown(activity);
        System.out.println("打开 " + pdf + "，页码 " + activity.pageLabel.getText());
        activity.titleBarContainer.findViewById(R.id.nextbtn).performClick();
        AppActivityTest.waitShown(activity);
        System.out.println("下一页，页码 " + activity.pageLabel.getText());
    }
}
