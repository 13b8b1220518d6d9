package online.sollanix.gmpc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppPolicyTest {
    private static final String ORIGIN = AppPolicy.PRODUCTION;
    private final AppPolicy policy = new AppPolicy(null, false);

    private static String origin(String base, boolean development) {
        return new AppPolicy(base, development).origin.toString();
    }

    @Test
    public void developmentOriginOnlyForAnAskedPlainLocalPreview() {
        assertEquals("http://127.0.0.1:8080", origin("http://127.0.0.1:8080/", true));
        assertEquals("http://localhost:3000", origin("http://localhost:3000", true));
        assertEquals(ORIGIN, origin("http://127.0.0.1:8080/", false));
        assertEquals(ORIGIN, origin(null, true));
        for (String base : new String[]{"https://localhost", "http://preview.example", "http://u@localhost",
            "http://localhost/?a", "http://localhost/#a", "http://localhost/app", "http:// bad"}) {
            assertEquals(base, ORIGIN, origin(base, true));
        }
    }

    @Test
    public void trustedNeedsTheOriginAndAPlainAllowedPath() {
        for (String url : new String[]{ORIGIN, ORIGIN + "/", ORIGIN + ":443/search",
            "https://PORTAL.example/notice/1?q=a#b"}) {
            assertTrue(url, policy.trusted(url));
        }
        for (String url : new String[]{"http://portal.example/", ORIGIN + ":8443/", "https://u:p@portal.example/",
            "https://portal.example.evil/", "https://admin.portal.example/", ORIGIN + "/search/%E4%B8%AD", ORIGIN + "/a%25b", ORIGIN + "/a%5Cb",
            ORIGIN + "/a%00", ORIGIN + "/a%1Fb", ORIGIN + "/a%0A%0Ab", ORIGIN + "/a/./b", ORIGIN + "/a/../b",
            ORIGIN + "/admin", ORIGIN + "/api/v1/admin/users", ORIGIN + "/development", "not a url", null}) {
            assertFalse(url, policy.trusted(url));
        }
    }

    @Test
    public void routeAcceptsOneLeadingSlashAndListedFirstSegments() {
        assertEquals(ORIGIN + "/", policy.route("/"));
        assertEquals(ORIGIN + "/notice/12?tab=files", policy.route("/notice/12?tab=files"));
        String longest = "/search/" + "a".repeat(2040);
        assertEquals(ORIGIN + longest, policy.route(longest));
        for (String path : new String[]{null, "", "search", "//evil.example/search", "/unlisted", "/admin",
            longest + "a"}) {
            assertNull(path, policy.route(path));
        }
    }

    @Test
    public void downloadTakesOnlyTheThreeEndpointsWithOneId() {
        for (String path : new String[]{"/api/v1/files/a1/download", "/api/v1/jobs/7/document",
            "/api/v1/bid-workspaces/w/export"}) {
            assertTrue(path, policy.download(ORIGIN + path + "?v=1"));
        }
        for (String path : new String[]{"/api/v1/files//download", "/api/v1/files/a/b/download",
            "/api/v1/files/a/download/x", "/api/v2/files/a/download", "/api/v1/jobs/7/export"}) {
            assertFalse(path, policy.download(ORIGIN + path));
        }
        assertFalse(policy.download("https://evil.example/api/v1/files/a/download"));
    }

    @Test
    public void externalContactAndCheckoutLinks() {
        assertTrue(AppPolicy.external("https://docs.example/a?b#c"));
        for (String url : new String[]{"http://docs.example/", "https://u@docs.example/", "https://portal.example/",
            "https://ADMIN.portal.example/", "intent://x", "https:///path", "bad url"}) {
            assertFalse(url, AppPolicy.external(url));
        }
        for (String link : new String[]{"tel:+86-10-1234", "tel:110", "mailto:a.b+c@mail.example.cn"}) {
            assertTrue(link, AppPolicy.contact(link));
        }
        for (String link : new String[]{"tel:12", "tel:123;ext=4", "tel:" + "1".repeat(25), "mailto:a@b",
            "mailto:a@b.example?subject=x", "sms:123456"}) {
            assertFalse(link, AppPolicy.contact(link));
        }
        assertTrue(AppPolicy.checkout("https://openapi.alipay.com/gateway.do?charset=utf-8"));
        for (String url : new String[]{"http://openapi.alipay.com/gateway.do", "https://openapi.alipay.com:443/gateway.do",
            "https://openapi.alipay.com/gateway.do#x", "https://openapi.alipay.com/other.do", "https://alipay.com/gateway.do"}) {
            assertFalse(url, AppPolicy.checkout(url));
        }
    }

    @Test
    public void filenameKeepsTheLastCleanSegmentElseTheFallback() {
        assertEquals("c.pdf", AppPolicy.filename("a\\b/c.pdf"));
        assertEquals("报价单.xlsx", AppPolicy.filename(" 报\u0000价\u001f单\u007f.xlsx "));
        for (String name : new String[]{"", "dir/", "..", "a/.", "x".repeat(161)}) {
            assertEquals(name, "导出文件", AppPolicy.filename(name));
        }
        assertEquals("x".repeat(160), AppPolicy.filename("x".repeat(160)));
    }

    @Test
    public void tabFollowsTheFirstSegment() {
        assertEquals(1, AppPolicy.tab("/follows/3"));
        for (String path : new String[]{"/workspace", "/bid-preparation/1", "/draft", "/jobs", "/publications"}) {
            assertEquals(path, 2, AppPolicy.tab(path));
        }
        assertEquals(3, AppPolicy.tab("/subjects"));
        for (String path : new String[]{"/account", "/membership", "/notifications", "/terms", "/contact",
            "/about", "/history", "/features", "/guides"}) {
            assertEquals(path, 4, AppPolicy.tab(path));
        }
        for (String path : new String[]{"/", "", "/search", "/notice/1", "/followsx"}) {
            assertEquals(path, 0, AppPolicy.tab(path));
        }
    }
}
