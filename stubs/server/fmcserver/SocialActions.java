/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * SocialActions: the feed, likes and comments, messages and friends.
 */
package fmcserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class SocialActions {
    private SocialActions() {}

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_NEWS_LIST": return newsList(s, r);
            case "CF_GET_CMD_DATA": return cmdData(s, r);
            case "CF_ADD_CMD_RECORD": return addCmd(s, r);
            case "CF_MES_LIST": return mesList(s, r);
            case "CF_GET_FRIEND_LIST": return friendList(s, r);
            case "CF_GET_APP_USER_LIST": return userList(s, r);
            case "CF_ADD_FD_RECORD": return addFriend(s, r);
            case "CF_UP_FD_RECORD": return updateFriend(s, r);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ feed

    private static JSONObject newsList(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        String seq = r.get("NEWS_SEQ").trim();
        JSONArray data = new JSONArray();
        if (seq.isEmpty()) {
            int max = Util.toInt(u.dispCnt, 10);
            for (Store.News n : s.newsNewestFirst()) {
                if (data.length() >= max) break;
                if (s.newsVisible(n, u.id)) data.put(s.newsRow(n, u.id, r.base));
            }
            u.newsSeen = s.nextStamp(); // everything that exists now has been listed
        } else {
            Store.News n = s.news.get(Util.toInt(seq, -1));
            if (n == null || !s.newsVisible(n, u.id)) throw new Fail("查無此動態");
            data.put(s.newsRow(n, u.id, r.base));
        }
        JSONObject o = Util.ok("FLAG", "");
        o.put("DATA", data);
        return o;
    }

    // ------------------------------------------------------------------ likes and comments

    private static JSONObject cmdData(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        int seq = Util.toInt(r.get("NEWS_SEQ"), -1);
        int kind = Util.toInt(r.get("CMT_KIND"), 2);
        Store.News n = s.news.get(seq);
        JSONArray data = new JSONArray();
        if (n != null) {
            for (Store.Comment c : s.comments) {
                if (c.newsSeq != seq || c.kind != kind) continue;
                // a secret comment shows only to its writer and the news' author
                if (!Store.commentVisible(c, n, u.id)) continue;
                Store.User w = s.user(c.userId);
                JSONObject o = new JSONObject();
                o.put("CMT_USER_ID", c.userId);
                o.put("CMT_USER_NM", w == null ? "" : w.nick);
                o.put("CMT_CREA_DT", c.dt.format(Store.DT));
                o.put("CMT_PIC_PATH", Store.picUrl(r.base, w));
                o.put("CMT_CONTENT", c.content);
                o.put("SECRET_FLG", c.secret ? "Y" : "N");
                data.put(o);
            }
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }

    /** CMT_USER_ID is the one who likes or comments; USER_ID names the news' author. */
    private static JSONObject addCmd(Store s, Req r) throws JSONException {
        String who = r.get("CMT_USER_ID").trim();
        Store.User u = s.user(who);
        if (u == null) throw new Fail(who.isEmpty() ? "請先登入" : "查無此使用者：" + who);
        Store.News n = s.news.get(Util.toInt(r.get("NEWS_SEQ"), -1));
        if (n == null) throw new Fail("查無此動態");
        String kind = r.get("CMT_KIND").trim();
        if ("1".equals(kind)) {
            Store.Comment like = s.like(n.seq, u.id);
            if ("D".equals(r.get("TYPE").trim())) {
                if (like == null) throw new Fail("尚未按讚");
                s.comments.remove(like);
            } else {
                if (like != null) throw new Fail("已經按過讚了");
                s.addComment(n.seq, u.id, 1, "", false);
            }
        } else if ("2".equals(kind)) {
            String content = r.get("CMT_CONTENT").trim();
            if (content.isEmpty()) throw new Fail("請輸入留言內容");
            boolean secret = "Y".equals(r.get("SECRET_FLG").trim());
            s.addComment(n.seq, u.id, 2, content, secret);
            if (!n.author.equals(u.id)) {
                s.addMessage(n.author, u.id, 3, u.nick + " 在您的動態留言" + (secret ? "（悄悄話）" : "：" + content),
                        0, n.seq);
            }
        } else {
            throw new Fail("不支援的回應種類");
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("LIKE_NUM", String.valueOf(s.likeCount(n.seq)));
        o.put("CMT_NUM", String.valueOf(s.commentCount(n.seq, u.id)));
        return o;
    }

    // ------------------------------------------------------------------ messages

    private static JSONObject mesList(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONArray data = new JSONArray();
        int max = 0;
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Store.Message m = s.messages.get(i);
            if (!m.to.equals(u.id)) continue;
            max = Math.max(max, m.seq);
            Store.User from = s.user(m.from);
            JSONObject o = new JSONObject();
            o.put("MES_SEQ", String.valueOf(m.seq));
            o.put("MES_CREA_ID", m.from);
            o.put("USER_NICK_NM", from == null ? "" : from.nick);
            o.put("MES_PIC_PATH", Store.picUrl(r.base, from));
            o.put("MES_KIND", String.valueOf(m.kind));
            o.put("MES_CONTENT", m.content);
            o.put("AC_SEQ", m.acSeq == 0 ? "" : String.valueOf(m.acSeq));
            o.put("NEWS_SEQ", m.newsSeq == 0 ? "" : String.valueOf(m.newsSeq));
            o.put("MES_REPLY_KIND", m.replyKind);
            o.put("CREA_DT", m.dt.format(Store.DT));
            data.put(o);
        }
        u.mesSeen = Math.max(u.mesSeen, max);
        JSONObject o = Util.ok("FLAG", "");
        o.put("DATA", data);
        return o;
    }

    // ------------------------------------------------------------------ friends

    private static JSONObject friendList(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        return users(s, r, f -> s.friends(u.id, f.id));
    }

    /** Users other than me whose id, name or nickname contains the text (case-insensitive). */
    static boolean matches(Store.User f, String text) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        if (t.isEmpty()) return true;
        return f.id.toUpperCase(Locale.ROOT).contains(t) || f.name.toUpperCase(Locale.ROOT).contains(t)
                || f.nick.toUpperCase(Locale.ROOT).contains(t);
    }

    private static JSONObject userList(Store s, Req r) throws JSONException {
        String text = r.get("SER_STR");
        return users(s, r, f -> matches(f, text));
    }

    /** DATA: the users other than me that are shown. */
    private static JSONObject users(Store s, Req r, Predicate<Store.User> shown) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONArray data = new JSONArray();
        for (Store.User f : s.users.values()) {
            if (f == u || !shown.test(f)) continue;
            JSONObject o = new JSONObject();
            o.put("FD_USER_ID", f.id);
            o.put("USER_NM", f.name);
            o.put("USER_NICK_NM", f.nick);
            o.put("PIC_PATH", Store.picUrl(r.base, f));
            data.put(o);
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }

    private static Store.User other(Store s, Req r) {
        String id = r.get("FD_USER_ID").trim();
        Store.User f = s.user(id);
        if (f == null) throw new Fail("查無此使用者：" + id);
        return f;
    }

    private static JSONObject addFriend(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.User f = other(s, r);
        if (f == u) throw new Fail("不能加自己為好友");
        if (s.friends(u.id, f.id)) throw new Fail(f.nick + " 已經是您的好友");
        if (s.friendRequests.contains(u.id + ">" + f.id)) throw new Fail("已送出好友邀請，請等待對方回覆");
        if (s.friendRequests.contains(f.id + ">" + u.id)) throw new Fail(f.nick + " 已向您提出好友邀請，請至訊息回覆");
        s.friendRequests.add(u.id + ">" + f.id);
        s.addMessage(f.id, u.id, 1, u.nick + " 想加您為好友", 0, 0);
        return Util.ok("FLG", "已送出好友邀請");
    }

    private static JSONObject updateFriend(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.User f = other(s, r);
        String stu = r.get("STU").trim();
        switch (stu) {
            case "2":
            case "4": {
                if (!s.friendRequests.remove(f.id + ">" + u.id)) throw new Fail("沒有待回覆的好友邀請");
                if ("2".equals(stu)) s.friendships.add(Store.pairKey(u.id, f.id));
                List<Store.Message> open = new ArrayList<>();
                for (Store.Message m : s.messages) {
                    if (m.kind == 1 && m.to.equals(u.id) && m.from.equals(f.id) && m.replyKind.isEmpty()) open.add(m);
                }
                for (Store.Message m : open) m.replyKind = stu;
                return Util.ok("FLG", "2".equals(stu) ? "已成為好友" : "已拒絕好友邀請");
            }
            case "3":
                if (!s.friendships.remove(Store.pairKey(u.id, f.id))) throw new Fail(f.nick + " 不是您的好友");
                return Util.ok("FLG", "已移除好友");
            default:
                throw new Fail("不支援的好友狀態");
        }
    }
}
