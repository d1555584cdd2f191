/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * AccountActions: start, login, password and the user's settings.
 */
package fmcserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class AccountActions {
    private AccountActions() {}

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_CHECK_VER": return checkVer(s, r);
            case "CF_CHECK_LOGIN": return checkLogin(s, r);
            case "CF_SET_PWD": return setPwd(s, r);
            case "CF_GET_SYS_PRM_DATA": return sysPrm(s, r);
            case "CF_SET_DISP_CNT": return setDispCnt(s, r);
            case "CF_SET_NEWS_LEVEL": return setNewsLevel(s, r);
            case "CF_SET_CALLING_FLG": return setCallingFlg(s, r);
            case "CF_TYPE_INF": return typeInf(s, r);
            case "CF_GET_SPORT_TYPE": return getSportType(s, r);
            case "CF_SET_SPORT_TYPE": return setSportType(s, r);
            case "CF_GET_SPORT_GROUP_TYPE": return getSportGroupType(s, r);
            case "CF_SET_SPORT_GROUP_TYPE": return setSportGroupType(s, r);
            case "CF_GET_MEMU_STATUS_DATA": return menuStatus(s, r);
            default: return null;
        }
    }

    private static JSONObject checkVer(Store s, Req r) {
        String ver = r.get("VER").trim();
        if (ver.equals(s.currentVersion)) return Util.ok("FLG", "");
        return Util.result("FLG", false,
                "目前版本 " + (ver.isEmpty() ? "(未知)" : ver) + " 已不再支援，請下載更新至新版本 " + s.currentVersion + "。");
    }

    private static JSONObject checkLogin(Store s, Req r) throws JSONException {
        String id = r.userId();
        if (id.isEmpty()) throw new Fail("請輸入帳號");
        Store.User u = s.user(id);
        boolean remembered = "Y".equals(r.get("LOGIN_FLG"));
        if (u == null) throw new Fail(remembered ? "帳號不存在，請重新登入" : "帳號或密碼錯誤");
        if (!remembered) {
            String pwd;
            try {
                pwd = new String(Base64.getDecoder().decode(r.get("PWD").trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pwd = null;
            }
            if (pwd == null || pwd.isEmpty() || !pwd.equals(u.password)) throw new Fail("帳號或密碼錯誤");
        }
        JSONObject o = Util.ok("FLAG", "");
        JSONObject data = new JSONObject();
        Store.Measurement m = s.latest(u);
        data.put("HEIGHT", m == null ? "" : m.height);
        data.put("HEAL_WEIGHT", m == null ? "" : m.weight);
        data.put("HEAL_WAIST", m == null ? "" : m.waist);
        data.put("HEAL_PERCENT", m == null ? "" : m.fat);
        data.put("HEAL_BMI", m == null ? "" : m.bmi);
        o.put("DATA", data);
        JSONArray sports = new JSONArray();
        for (Store.SportKind k : s.sportKinds.values()) {
            JSONObject ko = new JSONObject();
            ko.put("SPORT_KIND", k.kind);
            ko.put("SPORT_KIND_NM", k.name);
            ko.put("SPORT_PIC", k.pic);
            ko.put("BASE_CALOR", k.baseCalor);
            sports.put(ko);
        }
        o.put("SPORT", sports);
        o.put("CREA_DT", s.sportKindStamp);
        return o;
    }

    private static JSONObject setPwd(Store s, Req r) {
        Store.User u = Util.me(s, r);
        if (!r.get("USER_O_PWD").equals(u.password)) throw new Fail("舊密碼錯誤");
        String np = r.get("USER_N_PWD");
        if (np.isEmpty()) throw new Fail("請輸入新密碼");
        u.password = np;
        return Util.ok("FLAG", "密碼已變更");
    }

    private static JSONObject sysPrm(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONObject o = Util.ok("FLG", "");
        o.put("DISP_CNT", u.dispCnt);
        o.put("NEWS_LEVEL", u.newsLevel);
        o.put("CALLING_FLG", u.callingFlg);
        return o;
    }

    private static JSONObject setDispCnt(Store s, Req r) {
        Store.User u = Util.me(s, r);
        String v = r.get("DISP_CNT").trim();
        if (Util.toInt(v, 0) <= 0) throw new Fail("顯示筆數不正確");
        u.dispCnt = String.valueOf(Util.toInt(v, 0));
        return Util.ok("FLG", "設定已儲存");
    }

    private static JSONObject setNewsLevel(Store s, Req r) {
        Store.User u = Util.me(s, r);
        String v = r.get("NEWS_LEVEL").trim();
        if (!v.equals("1") && !v.equals("2") && !v.equals("3")) throw new Fail("動態公開對象不正確");
        u.newsLevel = v;
        return Util.ok("FLG", "設定已儲存");
    }

    private static JSONObject setCallingFlg(Store s, Req r) {
        Store.User u = Util.me(s, r);
        String v = r.get("CALLING_FLG").trim();
        if (!v.equals("Y") && !v.equals("N")) throw new Fail("通話設定不正確");
        u.callingFlg = v;
        return Util.ok("FLG", "設定已儲存");
    }

    private static JSONArray typeInf(Store s, Req r) throws JSONException {
        JSONArray a = new JSONArray();
        List<String[]> rows = s.codeTables.get(r.get("TYPE_NO").trim());
        if (rows != null) {
            for (String[] row : rows) {
                JSONObject o = new JSONObject();
                o.put("CODE_NO", row[0]);
                o.put("CODE_NM", row[1]);
                a.put(o);
            }
        }
        return a;
    }

    private static JSONObject getSportType(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONObject o = Util.ok("FLG", "");
        o.put("SPORT_TYPE", u.sportType);
        return o;
    }

    private static JSONObject setSportType(Store s, Req r) {
        Store.User u = Util.me(s, r);
        String v = r.get("SPORT_TYPE").trim();
        for (String part : v.split(",")) {
            int n = Util.toInt(part, -1);
            if (!part.trim().isEmpty() && (n < 1 || n > 4)) throw new Fail("統計項目不正確");
        }
        StringBuilder sb = new StringBuilder();
        for (int item = 1; item <= 4; item++) { // kept in the order distance, time, kcal, steps
            for (String part : v.split(",")) {
                if (part.trim().equals(String.valueOf(item))) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(item);
                    break;
                }
            }
        }
        u.sportType = sb.toString();
        return Util.ok("FLG", "設定已儲存");
    }

    private static JSONObject getSportGroupType(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONObject o = Util.ok("FLG", "");
        o.put("SPORT_GROUP_TYPE", u.sportGroupType);
        return o;
    }

    private static JSONObject setSportGroupType(Store s, Req r) {
        Store.User u = Util.me(s, r);
        String v = r.get("SPORT_GROUP_TYPE").trim();
        boolean known = false;
        List<String[]> rows = s.codeTables.get("016");
        if (rows != null) for (String[] row : rows) known |= row[0].equals(v);
        if (!known) throw new Fail("統計方式不正確");
        u.sportGroupType = v;
        return Util.ok("FLG", "設定已儲存");
    }

    private static JSONObject menuStatus(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        boolean newNews = false;
        for (Store.News n : s.news.values()) {
            if (n.stamp > u.newsSeen && !n.author.equals(u.id) && s.newsVisible(n, u.id)) {
                newNews = true;
                break;
            }
        }
        boolean newMes = false;
        for (Store.Message m : s.messages) {
            if (m.to.equals(u.id) && m.seq > u.mesSeen) {
                newMes = true;
                break;
            }
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("N_NEWS_FLG", newNews ? "Y" : "N");
        o.put("N_MES_FLG", newMes ? "Y" : "N");
        return o;
    }
}
