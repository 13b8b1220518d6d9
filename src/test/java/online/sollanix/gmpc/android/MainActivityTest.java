/*
 * Exercises MainActivity under Robolectric through the helpers in Screens. Tests build the consent
 * or business screen, call the WebView's WebViewClient and WebChromeClient directly through
 * ShadowWebView, and read back started intents, dialogs, toasts, shared preferences and the last
 * loaded URL. Several flows take two steps: the activity first asks the page through a script such
 * as gmpc:navigate or gmpc:back and acts only on its answer. A test must therefore feed "true" or
 * "false" to the latest evaluated-script callback before checking the outcome.
 */
package online.sollanix.gmpc.android;

import static online.sollanix.gmpc.android.Screens.business;
import static online.sollanix.gmpc.android.Screens.click;
import static online.sollanix.gmpc.android.Screens.find;
import static online.sollanix.gmpc.android.Screens.idle;
import static online.sollanix.gmpc.android.Screens.launch;
import static online.sollanix.gmpc.android.Screens.prefs;
import static online.sollanix.gmpc.android.Screens.request;
import static online.sollanix.gmpc.android.Screens.shown;
import static online.sollanix.gmpc.android.Screens.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = AppPolicy.PRODUCTION;
    /**
     * Tab labels in bar order; the tests map AppPolicy.tab values 1 to 4 onto them, so /jobs/7
     * selects the second and /about the fourth.
     */
    private static final String[] TABS = {"关注", "工作台", "主体", "我的"};

    @Test
    public void launchAsksConsentOnceThenOpensTheBusinessScreen() {
        Activity declined = launch().get();
        click(declined, "暂不同意，退出");
        assertTrue(declined.isFinishing());

        Activity first = launch().get();
        assertTrue(shown(first, "欢迎使用伽马集采"));
        // Until consent is given no WebView exists.
        assertNull(web(first));
        click(first, "阅读完整隐私与使用说明");
        // The full-notice link leaves through a started activity rather than loading in a WebView.
        assertEquals("https://gmpc.example/terms",
            shadowOf(first).getNextStartedActivity().getDataString());
        click(first, "同意并继续");
        // Agreeing stores privacy-v1, which is why the later launch skips the welcome.
        assertTrue(prefs().getBoolean("privacy-v1", false));
        assertBusinessScreen(first);

        Activity later = launch().get();
        assertFalse(shown(later, "欢迎使用伽马集采"));
        assertBusinessScreen(later);
    }

    private static void assertBusinessScreen(Activity activity) {
        assertEquals(ORIGIN + "/", shadowOf(web(activity)).getLastLoadedUrl());
        for (String tab : TABS) assertTrue(shown(activity, tab));
        assertFalse(shown(activity, "本地开发环境 · 模拟数据"));
    }

    @Test
    public void tabsAndHomeHandTheRouteToAReadyPageElseLoadIt() {
        Activity activity = business().get();
        ShadowWebView page = shadowOf(web(activity));
        click(activity, "工作台");
        // The route is sent as a JSON string, so its slash appears escaped as \/.
        assertTrue(page.getLastEvaluatedJavascript().contains("'gmpc:navigate',{detail:\"\\/workspace\"}"));
        click(activity, "关注");
        assertTrue("a tap waits for the page's answer",
            page.getLastEvaluatedJavascript().contains("workspace"));
        // true means the page handled the route itself, so nothing new loads and the last URL
        // stays the initial /.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(ORIGIN + "/", page.getLastLoadedUrl());

        click(activity, "主体");
        // false makes the activity load the route itself, here /subjects.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(ORIGIN + "/subjects", page.getLastLoadedUrl());

        // On a page off the origin the home button loads / directly and asks the page nothing, so
        // the last evaluated script is still the same object.
        web(activity).loadUrl("https://evil.example/");
        String asked = page.getLastEvaluatedJavascript();
        click(activity, "搜索首页");
        assertEquals(ORIGIN + "/", page.getLastLoadedUrl());
        assertSame(asked, page.getLastEvaluatedJavascript());
    }

    @Test
    public void routeTrackingHighlightsTheTabAndKeepsOnlyATrustedLastPage() {
        ActivityController<MainActivity> controller = business();
        WebView web = web(controller.get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both page finishes and history updates move the selection; a route with no tab, such as
        // /search, clears it.
        client.onPageFinished(web, ORIGIN + "/jobs/7");
        assertSelected(controller.get(), "工作台");
        client.doUpdateVisitedHistory(web, ORIGIN + "/about", false);
        assertSelected(controller.get(), "我的");
        client.onPageFinished(web, ORIGIN + "/search?q=1");
        assertSelected(controller.get(), null);
        // Neither route passes AppPolicy, so the remembered page stays /search?q=1, which the
        // recreated activity reloads.
        client.doUpdateVisitedHistory(web, ORIGIN + "/admin/users", false);
        client.doUpdateVisitedHistory(web, ORIGIN + "/unlisted", false);

        controller.recreate();
        idle();
        assertEquals(ORIGIN + "/search?q=1", shadowOf(web(controller.get())).getLastLoadedUrl());

        Bundle saved = new Bundle();
        // A restored lastPage off the origin is dropped in favour of /.
        saved.putString("lastPage", "https://evil.example/search");
        Activity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        idle();
        assertEquals(ORIGIN + "/", shadowOf(web(restored)).getLastLoadedUrl());
    }

    private static void assertSelected(Activity activity, String active) {
        for (String tab : TABS) {
            // Exactly the active label is selected; null means none is.
            assertEquals(tab, tab.equals(active), find(activity, TextView.class, tab).isSelected());
        }
    }

    @Test
    public void backOffersTheEventToATrustedPageThenGoesBackOrLeaves() {
        Activity activity = business().get();
        ShadowWebView page = shadowOf(web(activity));
        // Back asks the page first through gmpc:back; answering false leaves history and the task
        // untouched.
        click(activity, "返回");
        assertTrue(page.getLastEvaluatedJavascript().contains("'gmpc:back'"));
        ValueCallback<String> answered = page.getLastEvaluatedJavascriptCallback();
        answered.onReceiveValue("false");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        page.setCanGoBack(true);
        // A hardware back press makes a new request with a new callback; true, with history
        // available, goes back one page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotSame(answered, page.getLastEvaluatedJavascriptCallback());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        page.setCanGoBack(false);
        // With no history left, true moves the task to the back.
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backOnlyClosesAnOpenKeyboardAndLeavesAnUntrustedPage() {
        Activity activity = business().get();
        ShadowWebView page = shadowOf(web(activity));
        View frame = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // An IME inset of 600 pixels marked visible stands for an open keyboard, which hides the
        // tab bar.
        ViewCompat.dispatchApplyWindowInsets(frame, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertFalse(shown(activity, "关注"));
        // With the keyboard open, back evaluates no script and keeps the task in front.
        activity.onBackPressed();
        assertNull(page.getLastEvaluatedJavascript());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Off the origin, back skips the page and leaves at once.
        web(activity).loadUrl("https://evil.example/");
        click(activity, "返回");
        assertNull(page.getLastEvaluatedJavascript());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void menuSharesNoticeLinksAndReconnectsAfterAsking() {
        Activity activity = business().get();
        WebView web = web(activity);
        web.loadUrl(ORIGIN + "/notice/42?from=list#top");
        // Item 0 shares a notice link with its query and fragment stripped.
        choose(activity, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(ORIGIN + "/notice/42", send.getStringExtra(Intent.EXTRA_TEXT));

        web.loadUrl(ORIGIN + "/search");
        // Outside a notice page nothing is shared and a hint line is shown instead.
        choose(activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shown(activity, "请在公告详情中分享项目链接；文件请使用页面内的导出按钮。"));

        // Item 1 reconnects only after the confirmation dialog, then loads / and clears the hint
        // line.
        choose(activity, 1);
        confirm("重新连接会重新加载页面，尚未保存的编辑可能丢失。");
        assertEquals(ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
        assertFalse(shown(activity, "请在公告详情中分享项目链接；文件请使用页面内的导出按钮。"));
    }

    private static void choose(Activity activity, int item) {
        click(activity, "更多功能");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // findItem looks up by id, so 0 and 1 must be the ids the activity gives its share and
        // reconnect items.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /** Answers the latest dialog, which must ask message, with its positive button. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void mainFrameLinksLoadWhenTrustedAndLeaveOnlyWhenDeliberate() {
        Activity activity = business().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages on the origin load in place, returning false, as does the request with both flags
        // false; a foreign URL with only the last flag set is still taken over.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/search", true, false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/embed", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", false, true)));

        // A tel link goes to the dialer as ACTION_DIAL; the checkout gateway opens as a browsable
        // ACTION_VIEW even with the last flag clear.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+86-10-1234", true, true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+86-10-1234", dial.getDataString());
        String checkout = "https://openapi.alipay.com/gateway.do?order=1";
        assertTrue(client.shouldOverrideUrlLoading(web, request(checkout, true, false)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(checkout, view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Foreign https without the last flag and foreign http with it each get their own refusal
        // line, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", true, false)));
        assertTrue(shown(activity, "此链接未打开，请从原页面主动点击链接。"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://evil.example/", true, true)));
        assertTrue(shown(activity, "此链接暂不支持打开。"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // checkActivities makes startActivity throw when nothing resolves the intent, which the
        // activity reports as a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("mailto:a@b.example", true, true));
        assertEquals("没有可用的应用打开此链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedMainFrameRequestsGetAnEmpty403() throws Exception {
        WebView web = web(business().get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A main-frame request the policy rejects gets a 403 with an empty stream; null lets
        // WebView fetch the request itself.
        WebResourceResponse blocked =
            client.shouldInterceptRequest(web, request(ORIGIN + "/admin", true, false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(web, request(ORIGIN + "/search", true, false)));
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example/a.js", false, false)));
    }

    @Test
    public void loadErrorsShowTheirLineWhichAsksToReconnect() {
        Activity activity = business().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String failed = "连接未完成。检查网络后点击此处重试，已提交的操作不会自动重复。";
        // An error on the request with both flags false shows nothing; only the main-frame failure
        // shows the retry line.
        client.onReceivedError(web, request(ORIGIN + "/a.png", false, false), null);
        idle();
        assertFalse(shown(activity, failed));
        client.onReceivedError(web, request(ORIGIN + "/", true, false), null);
        idle();
        assertTrue(shown(activity, failed));
        // An HTTP error on the main frame replaces it with the unavailable line.
        client.onReceivedHttpError(web, request(ORIGIN + "/", true, false), null);
        idle();
        assertTrue(shown(activity, "页面暂时不可用，点击此处重新连接。"));
        boolean[] cancelled = {false};
        // The SSL handler is expected to be cancelled and its line shown; tapping that line goes
        // through the same reconnect confirmation.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        idle();
        assertTrue(cancelled[0]);
        click(activity, "安全连接验证失败，请稍后再试。");
        confirm("重新连接会重新加载页面，尚未保存的编辑可能丢失。");
        assertFalse(shown(activity, "安全连接验证失败，请稍后再试。"));
    }

    @Test
    public void rendererLossDropsTheWebViewAndReconnectRecreates() {
        ActivityController<MainActivity> controller = business();
        Activity activity = controller.get();
        WebView web = web(activity);
        // Returning true keeps the app process alive after the renderer is gone; the WebView is
        // then detached and destroyed.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        idle();
        assertNull(web(activity));
        assertTrue(shadowOf(web).wasDestroyCalled());
        click(activity, "页面已暂停，点击此处重新连接。未保存内容可能需要重新填写。");
        confirm("重新连接会重新加载页面，尚未保存的编辑可能丢失。");
        // Reconnecting from this state recreates the activity, which builds a new WebView.
        assertNotSame(activity, controller.get());
        assertNotNull(web(controller.get()));
    }

    @Test
    public void fileChooserOpensThePickerAndPassesOnlyContentResults() {
        // The WebView provider's part of parseResult, as the host plays it.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (proxy, method, args) -> {
                // args[0] is the result code and args[1] the returned data intent.
                Intent data = (Intent) args[1];
                // Any result but RESULT_OK, or no data, gives null; a clip yields every picked URI
                // in order, otherwise the single data URI is used.
                if ((int) args[0] != Activity.RESULT_OK || data == null) return null;
                ClipData clip = data.getClipData();
                if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
                Uri[] uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
                return uris;
            });
        // FileChooserParams.parseResult goes through WebViewFactory's provider, so the static
        // provider is replaced with a proxy whose every method returns the statics above.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
            (proxy, method, args) -> statics));

        Activity activity = business().get();
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        String[] types = {"application/pdf", "image/*"};
        // Multiple mode with two types starts ACTION_OPEN_DOCUMENT with both types and multiple
        // selection allowed; true tells WebView the callback will be answered.
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(types, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(types, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, answers.get(0));

        // An accept list holding one empty type adds no mime filter, and a file: result reaches
        // the page as null since only content URIs pass.
        chrome.onShowFileChooser(web, answers::add, chooser(new String[]{""}, WebChromeClient.FileChooserParams.MODE_OPEN));
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(pick.hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        assertNull(answers.get(1));

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no picker to resolve, the callback still gets null at once, so the page is not left
        // waiting, and a line is shown.
        chrome.onShowFileChooser(web, answers::add, chooser(types, WebChromeClient.FileChooserParams.MODE_OPEN));
        idle();
        assertNull(answers.get(2));
        assertTrue(shown(activity, "没有可用的文件选择器。"));

        web.loadUrl("https://evil.example/");
        // A page off the origin gets false, leaving WebView's default handling.
        assertFalse(chrome.onShowFileChooser(web, answers::add, chooser(types, WebChromeClient.FileChooserParams.MODE_OPEN)));
    }

    private static WebChromeClient.FileChooserParams chooser(String[] types, int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent returns null, so the picker intent the test checks is built from
            // getMode and getAcceptTypes.
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void popupsAndConfirmDialogsAnswerOnlyTrustedPages() {
        Activity activity = business().get();
        WebView web = web(activity);
        ShadowWebView page = shadowOf(web);
        WebChromeClient chrome = page.getWebChromeClient();
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // A window request without a user gesture is refused; with one, the popup WebView is
        // handed back through the transport.
        assertFalse(chrome.onCreateWindow(web, false, false, message));
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        WebView popup = transport.getWebView();
        // The popup's first navigation is loaded in the main WebView instead, and the popup is
        // destroyed.
        shadowOf(popup).getWebViewClient()
            .shouldOverrideUrlLoading(popup, request(ORIGIN + "/notice/9", true, true));
        assertEquals(ORIGIN + "/notice/9", page.getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        JsResult untrusted = new JsResult(result -> { });
        // A confirm from a foreign URL is consumed and cancelled; one from the origin shows its
        // message and passes the positive answer on.
        assertTrue(chrome.onJsConfirm(web, "https://evil.example/", "删除？", untrusted));
        assertTrue(shadowOf(untrusted).wasCancelled());
        boolean[] confirmed = {false};
        chrome.onJsConfirm(web, ORIGIN + "/draft", "提交？", new JsResult(result -> confirmed[0] = result.getResult()));
        confirm("提交？");
        assertTrue(confirmed[0]);
    }

    @Test
    public void themeMessagesAfterALoadSetAndStoreTheAppearance() {
        Activity activity = business().get();
        WebView web = web(activity);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, ORIGIN + "/");
        // After a page finishes the activity creates a message channel; index 1 of the port pair
        // is the end handed to the page.
        RoboWebMessagePort pagePort = page.getCreatedPorts().get(0)[1];
        // Only type theme is acted on, so a font message carrying a theme value leaves appearance
        // unset.
        pagePort.postMessage(new WebMessage("{\"type\":\"font\",\"value\":\"dark\"}"));
        assertNull(prefs().getString("appearance", null));
        pagePort.postMessage(new WebMessage("{\"type\":\"theme\",\"value\":\"dark\"}"));
        assertEquals("dark", prefs().getString("appearance", null));
        // dark is stored under appearance and also paints the WebView background.
        assertEquals(Color.parseColor("#1C1C1E"), page.getBackgroundColor());
    }

    @Test
    public void configurationChangesRescaleInPlaceOrRecreateWithoutAWebView() {
        ActivityController<MainActivity> controller = business();
        Activity activity = controller.get();
        RuntimeEnvironment.setFontScale(1.3f);
        // A font scale change is handled in place: same activity, text zoom 130 from 1.3, and the
        // scale passed to the page as the --android-font-scale property.
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertEquals(130, web(activity).getSettings().getTextZoom());
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("'--android-font-scale',\"1.3\""));
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        // Switching to night mode repaints the background with the dark color.
        assertEquals(Color.parseColor("#1C1C1E"), shadowOf(web(activity)).getBackgroundColor());

        // On the consent screen, which has no WebView, a configuration change recreates the
        // activity instead.
        prefs().edit().putBoolean("privacy-v1", false).commit();
        ActivityController<MainActivity> consent = launch();
        Activity asking = consent.get();
        RuntimeEnvironment.setQualifiers("+notnight");
        consent.configurationChange();
        idle();
        assertNotSame(asking, consent.get());
    }

    @Test
    public void privacyCoverHidesTheScreenInTheBackground() {
        ActivityController<MainActivity> controller = business();
        Activity activity = controller.get();
        controller.pause();
        // Pausing puts the cover over the content; resuming removes it and tells the page through
        // gmpc:resume.
        assertTrue(shown(activity, "伽马集采\n业务内容已隐藏"));
        controller.resume();
        assertFalse(shown(activity, "伽马集采\n业务内容已隐藏"));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("'gmpc:resume'"));
    }
}
