/*
 * Exercises the SDK's UI entry points after a full start. It covers toasts for plain text, JSON
 * with a title and malformed JSON, the loading dialog, modals with two buttons and with one, and
 * the age-rating tip from both the JS and the Unity proxy. Each dialog is read through
 * ShadowDialog.getLatestDialog right after it opens.
 */
package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.unity.UnityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UITest {

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
     * dialog has no view with that id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void toastsLoadingModalsAndTheAgeTip() throws Exception {
        GameHost.startGame();
        JavaScriptProxy.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A JSON argument with a title shows only the title; text that fails to parse as JSON is
        // shown unchanged.
        JavaScriptProxy.showToast("{\"title\":\"标题\"}");
        assertEquals("标题", ShadowToast.getTextOfLatestToast());
        JavaScriptProxy.showToast("{broken");
        assertEquals("{broken", ShadowToast.getTextOfLatestToast());

        JavaScriptProxy.showLoading("加载中");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("加载中", text(loading, R.id.title));
        JavaScriptProxy.hideLoading();
        assertFalse(loading.isShowing());
        // A second hideLoading with no loading dialog open must not throw.
        JavaScriptProxy.hideLoading();

        MainActivity.JS_RECEIVED.clear();
        JavaScriptProxy.showModal("标题", "内容", "取消", "确定", "cb");
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("内容", text(modal, R.id.content));
        assertEquals("取消", text(modal, R.id.disagree));
        assertEquals("确定", text(modal, R.id.agree));
        // The cancel button closes the modal and calls back cb with the arguments false and true.
        modal.findViewById(R.id.disagree).performClick();
        assertFalse(modal.isShowing());
        assertEquals("AppProxy.PROXY.callCallback(\"cb\",false,true)", MainActivity.JS_RECEIVED.get(0));

        // An empty cancel label hides the cancel button entirely; this overload takes no callback
        // name.
        JavaScriptProxy.showModal("提示", "只有一个按钮", "", "好的");
        Dialog single = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, single.findViewById(R.id.disagree).getVisibility());
        single.findViewById(R.id.agree).performClick();
        assertFalse(single.isShowing());

        // With nothing stored, the built-in tip text is shown.
        JavaScriptProxy.showCADPATip();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(text(tip, R.id.content).startsWith("1）本游戏是一款玩法简单的合成类游戏"));
        tip.findViewById(R.id.btn_close).performClick();
        assertFalse(tip.isShowing());
        // A stored INTERNAL_CADPA_TIP replaces the built-in text, and the Unity entry point reads
        // the same storage.
        JavaScriptProxy.setStorage("INTERNAL_CADPA_TIP", "适龄提示：8+");
        UnityProxy.showCADPATip();
        assertEquals("适龄提示：8+", text(ShadowDialog.getLatestDialog(), R.id.content));
    }
}
