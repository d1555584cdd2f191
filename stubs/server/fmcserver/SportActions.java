/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * SportActions: sport records, their summaries and totals (with CF_GET_SPORT_TAL_DATA).
 */
package fmcserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class SportActions {
    private SportActions() {}

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_ADD_SPORT_RECORD": return add(s, r);
            case "CF_SHOW_SPORTS_RECORD": return list(s, r);
            case "CF_SHOW_SPORTS_DETAIL": return detail(s, r);
            case "CF_DEL_SPORT_RECORD": return delete(s, r);
            case "CF_GET_SPORT_TOTAL": return total(s, r);
            case "CF_GET_SPORT_TAL_DATA": return weekLine(s, r);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ add

    private static JSONObject add(Store s, Req r) throws JSONException {
        String sp = r.get("SP").trim();
        JSONArray items;
        try {
            items = new JSONArray(sp);
        } catch (JSONException e) {
            throw new Fail("運動紀錄格式錯誤");
        }
        if (items.length() == 0) throw new Fail("沒有要上傳的運動紀錄");

        // check every item first, then store them all
        List<Store.SportRecord> recs = new ArrayList<>();
        List<String> locals = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String uid = it.optString("USER_ID", "").trim();
            if (uid.isEmpty() || "null".equals(uid)) uid = r.userId();
            Store.User u = s.user(uid);
            if (u == null) throw new Fail("查無此使用者：" + uid);
            Store.SportRecord rec = new Store.SportRecord();
            rec.userId = u.id;
            rec.kind = it.optString("SPORT_KIND", "").trim();
            if (s.kind(rec.kind) == null) throw new Fail("請選擇運動種類");
            rec.date = Util.date(it.optString("SPORT_DT", ""));
            if (rec.date == null) throw new Fail("運動日期格式錯誤：" + it.optString("SPORT_DT", ""));
            rec.timeS = it.optString("SPORT_TIME_S", "00:00").trim();
            rec.h = (int) Util.num(it.opt("SPORT_H"));
            rec.m = (int) Util.num(it.opt("SPORT_M"));
            rec.s = (int) Util.num(it.opt("SPORT_S"));
            if (rec.h < 0 || rec.m < 0 || rec.s < 0) throw new Fail("運動時間格式錯誤");
            rec.dist = Util.num(it.opt("SPORT_DIST"));
            if (rec.dist < 0) throw new Fail("距離格式錯誤");
            rec.step = Util.plain(Util.num(it.opt("SPORT_STEP")));
            rec.weight = it.optString("WEIGHT", "").trim();
            rec.calor = Util.num(it.opt("SPORT_CALOR"));
            rec.handFlg = it.optString("HAND_FLG", "Y").trim();
            if (rec.handFlg.isEmpty()) rec.handFlg = "Y";
            recs.add(rec);
            String local = it.has("LOCAL_SP_SEQ") ? it.optString("LOCAL_SP_SEQ", "").trim() : "";
            locals.add(local);
        }

        JSONObject spSn = new JSONObject();
        for (int i = 0; i < recs.size(); i++) {
            Store.SportRecord rec = recs.get(i);
            rec.creaDt = LocalDateTime.now();
            int seq = s.addSportRecord(rec);
            Store.User u = s.user(rec.userId);
            Store.News n = s.addNews(rec.userId, "", newsText(s, rec), rec.kind,
                    Util.toInt(u.newsLevel, 1), 0, seq);
            rec.newsSeq = n.seq;
            if (!locals.get(i).isEmpty()) spSn.put(locals.get(i), String.valueOf(seq));
        }
        JSONObject o = Util.ok("FLG", "上傳成功，共 " + recs.size() + " 筆");
        o.put("SP_SN", spSn);
        return o;
    }

    private static String newsText(Store s, Store.SportRecord rec) {
        return s.kindName(rec.kind) + " " + Util.hms(rec.seconds()) + "，距離 " + Util.f2(rec.dist)
                + " 公里，消耗 " + Util.f1(rec.calor) + " 大卡";
    }

    // ------------------------------------------------------------------ summaries

    /** One text per chosen item (1 distance, 2 time, 3 kcal, 4 steps), joined with "@@@". */
    static String sum(List<Store.SportRecord> recs, String sportType) {
        double dist = 0, cal = 0, steps = 0;
        int secs = 0;
        for (Store.SportRecord x : recs) {
            dist += x.dist;
            cal += x.calor;
            steps += x.steps();
            secs += x.seconds();
        }
        List<String> parts = new ArrayList<>();
        for (String t : sportType.split(",")) {
            switch (t.trim()) {
                case "1": parts.add("距離 " + Util.f2(dist) + " 公里"); break;
                case "2": parts.add("時間 " + Util.hms(secs)); break;
                case "3": parts.add("熱量 " + Util.f1(cal) + " 大卡"); break;
                case "4": parts.add("步數 " + Util.plain(steps) + " 步"); break;
                default: break;
            }
        }
        return String.join("@@@", parts);
    }

    private static List<Store.SportRecord> recordsOf(Store s, String userId) {
        List<Store.SportRecord> list = new ArrayList<>();
        for (Store.SportRecord x : s.sportRecords.values()) if (x.userId.equals(userId)) list.add(x);
        // newest first: by date, time of day, then the order stored
        list.sort(Comparator.comparing((Store.SportRecord x) -> x.date)
                .thenComparing(x -> x.timeS).thenComparingInt(x -> x.seq).reversed());
        return list;
    }

    // ------------------------------------------------------------------ list / detail / delete

    private static Object list(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        int groupType = Util.toInt(u.sportGroupType, 1);
        Map<String, List<Store.SportRecord>> groups = new LinkedHashMap<>();
        for (Store.SportRecord x : recordsOf(s, u.id)) {
            groups.computeIfAbsent(groupName(x.date, groupType), k -> new ArrayList<>()).add(x);
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, List<Store.SportRecord>> g : groups.entrySet()) {
            JSONObject go = new JSONObject();
            go.put("DATE", g.getKey());
            go.put("SUM", sum(g.getValue(), u.sportType));
            JSONArray data = new JSONArray();
            for (Store.SportRecord x : g.getValue()) {
                JSONObject o = new JSONObject();
                o.put("SP_SEQ", String.valueOf(x.seq));
                o.put("SPORT_KIND", x.kind);
                o.put("SPORT_KIND_NM", s.kindName(x.kind));
                o.put("SPORT_GROUP", groupType);
                o.put("SPORT_DT", x.date.format(Store.D) + " " + x.timeS);
                o.put("SPORT_DIST", Util.f2(x.dist) + " 公里");
                o.put("SPORT_TIME", Util.hms(x.seconds()));
                o.put("SPORT_CALOR", Util.f1(x.calor) + " 大卡");
                o.put("SPORT_STEP", x.step + " 步");
                o.put("SHOW_FLG", "Y");
                o.put("HAND_FLG", x.handFlg);
                o.put("LIKE_NUM", s.likeCount(x.newsSeq));
                o.put("CMT_NUM", s.commentCount(x.newsSeq, u.id));
                o.put("NEWS_SEQ", s.news.containsKey(x.newsSeq) ? String.valueOf(x.newsSeq) : "");
                data.put(o);
            }
            go.put("DATA", data);
            a.put(go);
        }
        return a;
    }

    /** The day, the week (Monday ~ Sunday) or the month a date falls in (SPORT_GROUP_TYPE 1, 2, 3). */
    static String groupName(LocalDate d, int groupType) {
        if (groupType == 2) {
            LocalDate mon = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            return mon.format(Store.D) + " ~ " + mon.plusDays(6).format(Store.D);
        }
        if (groupType == 3) return d.format(Store.D).substring(0, 7);
        return d.format(Store.D);
    }

    private static Store.SportRecord record(Store s, Req r) {
        Store.SportRecord x = s.sportRecords.get(Util.toInt(r.get("SP_SEQ"), -1));
        if (x == null) throw new Fail("查無此運動紀錄");
        return x;
    }

    private static JSONObject detail(Store s, Req r) throws JSONException {
        Store.SportRecord x = record(s, r);
        Store.SportKind k = s.kind(x.kind);
        JSONObject o = Util.ok("FLG", "");
        o.put("SPORT_DT", x.date.format(Store.D));
        o.put("WEIGHT", x.weight);
        o.put("SPORT_TIME_S", x.timeS);
        o.put("SPORT_KIND", x.kind);
        o.put("SPORT_KIND_NM", k == null ? "" : k.name);
        o.put("SPORT_PIC", k == null ? "s00" : k.pic);
        o.put("SPORT_H", String.valueOf(x.h));
        o.put("SPORT_M", String.valueOf(x.m));
        o.put("SPORT_S", String.valueOf(x.s));
        o.put("SPORT_DIST", x.dist);
        o.put("SPORT_CALOR", x.calor);
        o.put("SPORT_STEP", x.step);
        o.put("HAND_FLG", x.handFlg);
        o.put("SHOW_FLG", "Y");
        return o;
    }

    private static JSONObject delete(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.SportRecord x = record(s, r);
        if (!x.userId.equals(u.id)) throw new Fail("只能刪除自己的運動紀錄");
        s.sportRecords.remove(x.seq);
        s.removeNews(x.newsSeq);
        return Util.ok("FLG", "已刪除");
    }

    // ------------------------------------------------------------------ totals

    private static JSONObject total(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Map<String, List<Store.SportRecord>> byKind = new TreeMap<>();
        for (Store.SportRecord x : recordsOf(s, u.id)) {
            byKind.computeIfAbsent(x.kind, k -> new ArrayList<>()).add(x);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<Store.SportRecord>> e : byKind.entrySet()) {
            JSONObject o = new JSONObject();
            o.put("GP_NM", s.kindName(e.getKey()) + "（" + e.getValue().size() + " 次）");
            o.put("LIST_DET", sum(e.getValue(), u.sportType));
            data.put(o);
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }

    /** The main menu's marquee: this week's (Monday ~ Sunday) count, minutes and kcal; "" when none. */
    private static JSONObject weekLine(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        LocalDate mon = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate sun = mon.plusDays(6);
        int count = 0, secs = 0;
        double cal = 0;
        for (Store.SportRecord x : recordsOf(s, u.id)) {
            if (!x.date.isBefore(mon) && !x.date.isAfter(sun)) {
                count++;
                secs += x.seconds();
                cal += x.calor;
            }
        }
        String line = count == 0 ? ""
                : "本週已運動 " + count + " 次，共 " + Math.round(secs / 60.0) + " 分鐘，消耗 " + Util.f1(cal) + " 大卡";
        JSONObject one = new JSONObject();
        one.put("SPORT", line);
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", new JSONArray().put(one));
        return o;
    }
}
