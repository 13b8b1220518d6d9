/*
 * Decides which URLs the app may load, hand off or download, all checked against one origin fixed
 * at construction. route and download build on trusted, which requires the origin's scheme, host
 * and effective port, and rejects paths that are encoded, backslashed, hold control characters or
 * dot segments, or fall under certain prefixes. Static helpers classify outside and contact links,
 * recognise one payment gateway, clean a download name and map a path to a tab index.
 */
package online.sollanix.gmpc.android;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/** Strict origin and navigation policy for the distributed application. */
final class AppPolicy {
  static final String PRODUCTION = "https://portal.example";
  static final List<String> ROUTES = Arrays.asList(
    "", "search", "notice", "subjects", "account", "history", "membership",
    "follows", "workspace", "bid-preparation", "draft", "jobs",
    "publications", "about", "terms", "contact", "features", "guides", "public-notices", "notifications"
  );
  final URI origin;

  AppPolicy(String base, boolean development) {
    origin = URI.create(development && isPreview(base) ? base.replaceAll("/$", "") : PRODUCTION);
  }

  static boolean isPreview(String value) {
    try {
      URI uri = URI.create(value);
      return "http".equals(uri.getScheme()) &&
        Arrays.asList("127.0.0.1", "localhost").contains(uri.getHost()) &&
        uri.getUserInfo() == null &&
        uri.getQuery() == null &&
        uri.getFragment() == null &&
        (uri.getPath().isEmpty() || uri.getPath().equals("/"));
    } catch (Exception ignored) {
      return false;
    }
  }

  private static int port(URI uri) {
    // Fills in the scheme's default port, so an explicit :443 on an https URL matches an origin
    // written without a port.
    return uri.getPort() == -1 ? "https".equals(uri.getScheme()) ? 443 : 80 : uri.getPort();
  }

  boolean trusted(String value) {
    try {
      URI uri = URI.create(value);
      if (uri.getUserInfo() != null || !origin.getScheme().equals(uri.getScheme()) ||
        !origin.getHost().equalsIgnoreCase(uri.getHost()) || port(uri) != port(origin)) {
        return false;
      }
      String path = uri.getRawPath();
      if (path == null || path.contains("%") || path.contains("\\") || path.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
        return false;
      }
      for (String segment : path.split("/")) {
        if (segment.equals("..") || segment.equals(".")) return false;
      }
      return !(path.startsWith("/admin") || path.startsWith("/api/v1/admin") || path.startsWith("/development"));
    } catch (Exception ignored) {
      return false;
    }
  }

  String route(String path) {
    // The path is appended straight to the origin, so it must begin with exactly one slash and
    // stay within 2048 characters.
    if (path == null || path.length() > 2048 || !path.startsWith("/") || path.startsWith("//")) return null;
    String target = origin + path;
    if (!trusted(target)) return null;
    // The first segment decides: "/" gives "", which is listed, and "/search/x" gives "search".
    String[] parts = URI.create(target).getPath().split("/", -1);
    String first = parts.length > 1 ? parts[1] : "";
    return ROUTES.contains(first) ? target : null;
  }

  static boolean external(String value) {
    try {
      URI uri = URI.create(value);
      return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null &&
        !uri.getHost().equalsIgnoreCase("admin.portal.example") &&
        !uri.getHost().equalsIgnoreCase("portal.example");
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean contact(String value) {
    return value.matches("tel:\\+?[0-9-]{3,24}") ||
      value.matches("mailto:[A-Za-z0-9._+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
  }

  boolean download(String value) {
    // The pattern anchors the whole path, so only these three endpoint shapes with one non-empty
    // id segment pass.
    return trusted(value) && URI.create(value).getPath().matches(
      "^/api/v1/(files/[^/]+/download|jobs/[^/]+/document|bid-workspaces/[^/]+/export)$"
    );
  }

  static boolean checkout(String value) {
    try {
      URI uri = URI.create(value);
      // On top of external's checks, this requires one host, no explicit port, a fixed path and no
      // fragment; a query is still allowed.
      return external(value) &&
        "openapi.alipay.com".equals(uri.getHost()) &&
        uri.getPort() == -1 &&
        "/gateway.do".equals(uri.getPath()) &&
        uri.getFragment() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  static String filename(String value) {
    // Backslashes count as separators, so "a\\b/c.pdf" yields "c.pdf". Empty, dot or
    // over-160-character names get a fixed fallback.
    String[] parts = value.replace('\\', '/').split("/", -1);
    String name = parts[parts.length - 1].replaceAll("[\\x00-\\x1f\\x7f]", "").trim();
    return name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 160 ? "导出文件" : name;
  }

  static int tab(String path) {
    // Only the first segment counts; unlisted ones map to 0.
    String[] parts = path.split("/", -1);
    String first = parts.length > 1 ? parts[1] : "";
    if (first.equals("follows")) return 1;
    if (Arrays.asList("workspace", "bid-preparation", "draft", "jobs", "publications").contains(first)) return 2;
    if (first.equals("subjects")) return 3;
    if (Arrays.asList("account", "membership", "notifications", "terms", "contact", "about", "history", "features", "guides").contains(first)) return 4;
    return 0;
  }
}
