/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * ActivityActions: group activities, their links, invitations and replies.
 */
package fmcserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class ActivityActions {
    private ActivityActions() {}

    /** Rows per page of CF_GET_INVITE_LIST and CF_INVITE_LIST. */
    static final int PAGE_SIZE = 5;

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_GET_ACTION_LIST": return list(s, r);
            case "CF_SET_ACTION_RECORD": return setRecord(s, r);
            case "CF_GET_ACTION_DETAIL": return detail(s, r);
            case "CF_SET_FILE_DATA": return setFile(s, r);
            case "CF_ACTION_AGAIN_ANNOUNCE": return announceAgain(s, r);
            case "CF_GET_INVITE_LIST": return inviteCandidates(s, r);
            case "CF_SET_INVITE_RECORD": return setInvite(s, r);
            case "CF_INVITE_LIST": return replies(s, r);
            default: return null;
        }
    }

    private static Store.Activity activity(Store s, String seq) {
        Store.Activity a = s.activities.get(Util.toInt(seq, -1));
        if (a == null) throw new Fail("查無此活動");
        return a;
    }

    // ------------------------------------------------------------------ list

    private static JSONObject list(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        String type = r.get("SER_TYPE").trim();
        JSONArray kinds = new JSONArray();
        String dflt = s.filters.isEmpty() ? "1" : s.filters.get(0)[0];
        for (String[] f : s.filters) {
            JSONObject o = new JSONObject();
            o.put("SER_TYPE", f[0]);
            o.put("SER_TYPE_NM", f[1]);
            o.put("SER_DF", f[2]);
            kinds.put(o);
            if ("Y".equals(f[2])) dflt = f[0];
        }
        if (type.isEmpty()) type = dflt;
        JSONArray data = new JSONArray();
        for (Store.News n : s.newsNewestFirst()) {
            if (n.acSeq == 0) continue;
            Store.Activity a = s.activities.get(n.acSeq);
            if (a == null || !inFilter(s, a, u.id, type)) continue;
            JSONObject row = s.newsRow(n, u.id, r.base);
            Store.SportKind k = s.kind(n.sportKind);
            row.put("SPORT_PIC", k == null ? "s00" : k.pic);
            data.put(row);
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("SER_KIND", kinds);
        o.put("DATA", data);
        return o;
    }

    /** Filters: 2 the activities I started, 3 those I am invited to, anything else all I may see. */
    private static boolean inFilter(Store s, Store.Activity a, String viewer, String type) {
        switch (type) {
            case "2": return a.owner.equals(viewer);
            case "3": return !a.owner.equals(viewer) && a.invites.containsKey(viewer);
            default: return s.activityVisible(a, viewer);
        }
    }

    // ------------------------------------------------------------------ create / update

    private static JSONObject setRecord(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONObject ac;
        try {
            ac = new JSONObject(r.get("ACTION"));
        } catch (JSONException e) {
            throw new Fail("活動資料格式錯誤");
        }
        List<String[]> files = files(r.get("FILES"), u.id);
        String type = r.get("SET_TYPE").trim();
        if ("ADD".equals(type)) {
            Store.Activity a = new Store.Activity();
            a.owner = u.id;
            apply(s, a, ac, true);
            s.addActivity(a);
            Store.Invite own = new Store.Invite();
            own.userId = u.id;
            own.assFlg = "Y";
            own.reply = "Y"; // the owner is counted as joined
            own.dt = LocalDateTime.now();
            a.invites.put(u.id, own);
            for (String[] f : files) s.addFile(a, f[0], f[1], f[2]);
            Store.News n = s.addNews(u.id, "", s.activityNewsText(a), a.kind, a.acFor, a.seq, 0);
            a.newsSeq = n.seq;
            JSONObject o = Util.ok("FLG", "活動已建立");
            o.put("AC_SEQ", String.valueOf(a.seq));
            return o;
        }
        if ("UPD".equals(type)) {
            Store.Activity a = activity(s, ac.optString("AC_SEQ", ""));
            if (!a.owner.equals(u.id)) throw new Fail("只有發起人可以修改活動");
            Store.Activity copy = new Store.Activity(); // check everything before changing anything
            copy.theme = a.theme; copy.date = a.date; copy.kind = a.kind; copy.place = a.place;
            copy.content = a.content; copy.acFor = a.acFor; copy.limit = a.limit;
            apply(s, copy, ac, false);
            a.theme = copy.theme; a.date = copy.date; a.kind = copy.kind; a.place = copy.place;
            a.content = copy.content; a.acFor = copy.acFor; a.limit = copy.limit;
            for (String[] f : files) s.addFile(a, f[0], f[1], f[2]);
            Store.News n = s.news.get(a.newsSeq);
            if (n != null) {
                n.content2 = s.activityNewsText(a);
                n.sportKind = a.kind;
                n.newsFor = a.acFor;
            }
            JSONObject o = Util.ok("FLG", "活動已更新");
            o.put("AC_SEQ", String.valueOf(a.seq));
            return o;
        }
        throw new Fail("不支援的設定方式");
    }

    /** Takes the ACTION fields into a; on ADD every required field must be there, on UPD those sent replace. */
    private static void apply(Store s, Store.Activity a, JSONObject ac, boolean add) {
        if (add || ac.has("AC_THEME")) {
            a.theme = ac.optString("AC_THEME", "").trim();
            if (a.theme.isEmpty()) throw new Fail("請輸入活動主題");
        }
        if (add || ac.has("AC_DATE")) {
            String d = ac.optString("AC_DATE", "").trim();
            try {
                a.date = LocalDateTime.parse(d, Store.DT).format(Store.DT);
            } catch (DateTimeParseException e) {
                throw new Fail("活動時間格式錯誤（yyyy-MM-dd HH:mm）");
            }
        }
        String kind = ac.optString("SPORT_KIND", "").trim();
        if (add || !kind.isEmpty()) {
            if (s.kind(kind) == null) throw new Fail("請選擇運動種類");
            a.kind = kind;
        }
        if (add || ac.has("AC_PLACE")) {
            a.place = ac.optString("AC_PLACE", "").trim();
            if (a.place.isEmpty()) throw new Fail("請輸入活動地點");
        }
        if (add || ac.has("AC_CONTENT")) a.content = ac.optString("AC_CONTENT", "");
        if (add || ac.has("AC_FOR")) {
            int f = Util.toInt(ac.optString("AC_FOR", ""), 0);
            if (f < 1 || f > 3) throw new Fail("請選擇活動對象");
            a.acFor = f;
        }
        if (add || ac.has("AC_LIMIT_NUM")) {
            String lim = ac.optString("AC_LIMIT_NUM", "").trim();
            if (!lim.isEmpty() && Util.toInt(lim, -1) < 0) throw new Fail("人數上限格式錯誤");
            a.limit = lim.isEmpty() ? "" : String.valueOf(Util.toInt(lim, 0));
        }
    }

    /** FILES: "" or a JSON array of {FILE_NAME, FILE_LINK, USER_ID}. */
    private static List<String[]> files(String text, String dfltUser) {
        List<String[]> list = new ArrayList<>();
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return list;
        JSONArray arr;
        try {
            arr = new JSONArray(t);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String name = o.optString("FILE_NAME", "").trim();
                String link = o.optString("FILE_LINK", "").trim();
                if (name.isEmpty()) throw new Fail("請輸入連結名稱");
                if (link.isEmpty()) throw new Fail("請輸入連結網址");
                String uid = o.optString("USER_ID", "").trim().toUpperCase(java.util.Locale.ROOT);
                list.add(new String[] { name, link, uid.isEmpty() ? dfltUser : uid });
            }
        } catch (JSONException e) {
            throw new Fail("連結資料格式錯誤");
        }
        return list;
    }

    // ------------------------------------------------------------------ detail

    private static JSONObject detail(Store s, Req r) throws JSONException {
        Store.Activity a = activity(s, r.get("C_AC_SEQ"));
        String viewer = r.userId();
        if (!s.activityVisible(a, viewer)) throw new Fail("您無法檢視此活動");
        Store.User owner = s.user(a.owner);
        Store.SportKind k = s.kind(a.kind);
        Store.Invite mine = a.invites.get(viewer);

        JSONObject d = new JSONObject();
        d.put("AC_THEME", a.theme);
        d.put("SPORT_KIND", a.kind);
        d.put("SPORT_KIND_NM", k == null ? "" : k.name);
        d.put("SPORT_PIC", k == null ? "s00" : k.pic);
        d.put("AC_LIMIT_NUM", a.limit);
        d.put("USER_ID", a.owner);
        d.put("USER_NICK_NM", owner == null ? "" : owner.nick);
        d.put("AC_DATE", a.date);
        d.put("AC_PLACE", a.place);
        d.put("AC_CONTENT", a.content);
        d.put("AC_FOR", a.acFor);
        d.put("CANCEL_FLG", a.cancel);
        d.put("ASS_FLG", mine == null ? "N" : mine.assFlg);
        d.put("JOIN_REPLY", mine == null ? "" : mine.reply);
        d.put("CARRY_NUM", String.valueOf(mine == null ? 0 : mine.carry));

        JSONObject o = Util.ok("FLG", "");
        o.put("AC_DATA", d);
        o.put("JOIN_DATA", joinData(a));
        JSONArray fd = new JSONArray();
        for (Store.FileLink f : a.files) {
            JSONObject fo = new JSONObject();
            fo.put("FILE_SEQ", String.valueOf(f.seq));
            fo.put("FILE_NAME", f.name);
            fo.put("FILE_LINK", urlEncode(f.link));
            fd.put(fo);
        }
        o.put("FILE_DATA", fd);
        return o;
    }

    static JSONObject joinData(Store.Activity a) throws JSONException {
        int join = 0, joinTotal = 0, notJoin = 0;
        for (Store.Invite i : a.invites.values()) {
            if ("Y".equals(i.reply)) {
                join++;
                joinTotal += 1 + i.carry;
            } else if ("N".equals(i.reply)) {
                notJoin++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("JOIN_CNT", join);
        o.put("JOIN_TOTAL_CNT", joinTotal);
        o.put("NOT_JOIN_CNT", notJoin);
        o.put("TOTAL_CNT", a.invites.size()); // everyone invited plus the owner
        return o;
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ links

    private static JSONObject setFile(Store s, Req r) throws JSONException {
        Store.Activity a = activity(s, r.get("AC_SEQ"));
        String type = r.get("TYPE").trim();
        if ("ADD".equals(type)) {
            List<String[]> files = files(r.get("FILES"), r.userId().isEmpty() ? a.owner : r.userId());
            if (files.isEmpty()) throw new Fail("請輸入連結名稱與網址");
            Store.FileLink last = null;
            for (String[] f : files) last = s.addFile(a, f[0], f[1], f[2]);
            JSONObject o = Util.ok("FLG", "已新增連結");
            o.put("FILE_SEQ", String.valueOf(last.seq));
            return o;
        }
        if ("DEL".equals(type)) {
            int seq = Util.toInt(r.get("FILE_SEQ"), -1);
            if (!a.files.removeIf(f -> f.seq == seq)) throw new Fail("查無此連結");
            return Util.ok("FLG", "已刪除連結");
        }
        throw new Fail("不支援的設定方式");
    }

    // ------------------------------------------------------------------ announce again

    private static JSONObject announceAgain(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.Activity a = activity(s, r.get("AC_SEQ"));
        if (!a.owner.equals(u.id)) throw new Fail("只有發起人可以再次公告");
        int sent = 0;
        for (Store.Invite i : a.invites.values()) {
            if (i.userId.equals(a.owner) || !i.reply.isEmpty()) continue;
            s.addMessage(i.userId, u.id, 2, u.nick + " 再次邀請您參加「" + a.theme + "」", a.seq, 0);
            sent++;
        }
        Store.News n = s.news.get(a.newsSeq);
        if (n != null) {
            n.stamp = s.nextStamp();
            n.creaDt = LocalDateTime.now();
        }
        return Util.ok("FLG", "已再次公告" + (sent > 0 ? "，並通知 " + sent + " 位尚未回覆的人" : ""));
    }

    // ------------------------------------------------------------------ invitations

    private static JSONObject inviteCandidates(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Activity a = activity(s, r.get("AC_SEQ"));
        boolean friendsTab = !"O".equals(r.get("SER_TYPE").trim());
        String text = r.get("SER_STR");
        List<Store.User> list = new ArrayList<>();
        for (Store.User f : s.users.values()) {
            if (f == u || f.id.equals(a.owner) || a.invites.containsKey(f.id)) continue;
            if (s.friends(u.id, f.id) != friendsTab) continue;
            if (!SocialActions.matches(f, text)) continue;
            list.add(f);
        }
        JSONArray data = new JSONArray();
        for (Store.User f : page(list, r.get("PAGE_NUM"))) {
            JSONObject o = new JSONObject();
            o.put("USER_ID", f.id);
            o.put("USER_NICK_NM", f.nick);
            o.put("USER_PIC_PATH", Store.picUrl(r.base, f));
            o.put("ASS_FLG", "N");
            data.put(o);
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }

    static <T> List<T> page(List<T> all, String pageNum) {
        int p = Math.max(1, Util.toInt(pageNum, 1));
        int from = (p - 1) * PAGE_SIZE;
        if (from >= all.size()) return new ArrayList<>();
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static JSONObject setInvite(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Activity a = activity(s, r.get("AC_SEQ"));
        String type = r.get("SET_TYPE").trim();
        if ("ADD".equals(type)) {
            Store.Invite mine = a.invites.get(u.id);
            if (!a.owner.equals(u.id) && (mine == null || !"Y".equals(mine.assFlg))) {
                throw new Fail("您沒有邀請他人的權限");
            }
            JSONArray inv;
            try {
                inv = new JSONArray(r.get("INV"));
            } catch (JSONException e) {
                throw new Fail("邀請名單格式錯誤");
            }
            List<Store.Invite> add = new ArrayList<>();
            for (int i = 0; i < inv.length(); i++) {
                JSONObject o = inv.getJSONObject(i);
                Store.User f = s.user(o.optString("INV_USER_ID", ""));
                if (f == null) throw new Fail("查無此使用者：" + o.optString("INV_USER_ID", ""));
                if (f.id.equals(a.owner) || a.invites.containsKey(f.id)) continue;
                Store.Invite in = new Store.Invite();
                in.userId = f.id;
                in.assFlg = "Y".equals(o.optString("ASS_FLG", "N")) ? "Y" : "N";
                in.dt = LocalDateTime.now();
                add.add(in);
            }
            if (add.isEmpty()) throw new Fail("沒有尚未邀請的人");
            for (Store.Invite in : add) {
                a.invites.put(in.userId, in);
                s.addMessage(in.userId, u.id, 2, u.nick + " 邀請您參加「" + a.theme + "」", a.seq, 0);
            }
            return Util.ok("FLG", "已邀請 " + add.size() + " 位");
        }
        if ("UPD".equals(type)) {
            if (a.owner.equals(u.id)) throw new Fail("發起人不需回覆");
            if ("Y".equals(a.cancel)) throw new Fail("活動已取消");
            if (!s.activityVisible(a, u.id)) throw new Fail("您未受邀參加此活動");
            String reply = r.get("JOIN_REPLY").trim();
            if (!"Y".equals(reply) && !"N".equals(reply)) throw new Fail("請選擇參加或不參加");
            String c = r.get("CARRY_NUM").trim();
            int carry = c.isEmpty() ? 0 : Util.toInt(c, -1);
            if (carry < 0) throw new Fail("攜伴人數格式錯誤");
            if ("N".equals(reply)) carry = 0;
            Store.Invite mine = a.invites.get(u.id);
            if ("Y".equals(reply) && !a.limit.isEmpty() && Util.toInt(a.limit, 0) > 0) {
                int others = 0;
                for (Store.Invite i : a.invites.values()) {
                    if (i != mine && "Y".equals(i.reply)) others += 1 + i.carry;
                }
                if (others + 1 + carry > Util.toInt(a.limit, 0)) {
                    throw new Fail("已超過人數上限（" + a.limit + " 人），目前已有 " + others + " 人參加");
                }
            }
            if (mine == null) {
                mine = new Store.Invite();
                mine.userId = u.id;
                mine.dt = LocalDateTime.now();
                a.invites.put(u.id, mine);
            }
            mine.reply = reply;
            mine.carry = carry;
            return Util.ok("FLG", "Y".equals(reply) ? "已回覆參加" : "已回覆不參加");
        }
        throw new Fail("不支援的設定方式");
    }

    private static JSONObject replies(Store s, Req r) throws JSONException {
        Util.me(s, r);
        Store.Activity a = activity(s, r.get("AC_SEQ"));
        String type = r.get("SER_TYPE").trim();
        List<Store.Invite> list = new ArrayList<>();
        for (Store.Invite i : a.invites.values()) {
            if ("1".equals(type) ? "Y".equals(i.reply)
                    : "2".equals(type) ? "N".equals(i.reply) : i.reply.isEmpty()) {
                list.add(i);
            }
        }
        JSONArray data = new JSONArray();
        for (Store.Invite i : page(list, r.get("PAGE_NUM"))) {
            Store.User f = s.user(i.userId);
            JSONObject o = new JSONObject();
            o.put("USER_ID", i.userId);
            o.put("USER_NICK_NM", f == null ? "" : f.nick);
            o.put("USER_PIC_PATH", Store.picUrl(r.base, f));
            o.put("CARRY_NUM", String.valueOf(i.carry));
            data.put(o);
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }
}
