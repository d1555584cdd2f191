/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * Util: the request (form fields of one call) and small helpers shared by the action handlers.
 */
package fmcserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Util {
    private Util() {}

    /** The form fields of one call, plus the base URL ("http://host:port") pictures are served from. */
    static final class Req {
        final Map<String, String> p;
        final String base;

        Req(Map<String, String> p, String base) {
            this.p = p;
            this.base = base;
        }

        /** The field's value, "" when absent. */
        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        /** The logged-in user named by USER_ID (upper case), "" when none was sent. */
        String userId() { return get("USER_ID").trim().toUpperCase(Locale.ROOT); }
    }

    /** Thrown by a handler to answer its flag "0" and MSG. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String msg) { super(msg); }
    }

    static JSONObject result(String flagName, boolean ok, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put(flagName, ok ? "1" : "0");
            o.put("MSG", msg == null ? "" : msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject ok(String flagName, String msg) { return result(flagName, true, msg); }

    /** The logged-in user of the call, or a Fail. */
    static Store.User me(Store s, Req r) {
        String id = r.userId();
        if (id.isEmpty()) throw new Fail("請先登入");
        Store.User u = s.user(id);
        if (u == null) throw new Fail("查無此使用者：" + id);
        return u;
    }

    /** A number from a form or JSON value ("" / garbage = 0). */
    static double num(Object v) {
        if (v == null) return 0;
        String t = v.toString().trim();
        if (t.isEmpty()) return 0;
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isNumber(String v) {
        if (v == null || v.trim().isEmpty()) return false;
        try {
            Double.parseDouble(v.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static int toInt(String v, int dflt) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static LocalDate date(String v) {
        if (v == null) return null;
        String t = v.trim().replace('/', '-');
        if (t.length() > 10) t = t.substring(0, 10);
        try {
            return LocalDate.parse(t, Store.D);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "12" for 12.0, "1.5" for 1.5. */
    static String plain(double d) {
        BigDecimal b = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (b.scale() < 0) b = b.setScale(0);
        return b.toPlainString();
    }

    static String f1(double d) { return String.format(Locale.ROOT, "%.1f", d); }

    static String f2(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    static String hms(int seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** BMI as fhp007 shows it: weight / (height m)^2, one decimal. */
    static String bmi(String height, String weight) {
        try {
            BigDecimal h = new BigDecimal(height.trim()).divide(new BigDecimal(100));
            BigDecimal w = new BigDecimal(weight.trim());
            return w.divide(h.pow(2), 1, RoundingMode.HALF_DOWN).toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    static String html(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("<br>"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
