/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * LeaveActions: annual leave of the user and leave rates along the department tree.
 */
package fmcserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class LeaveActions {
    private LeaveActions() {}

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_GET_ANNUAL_LEAVE": return annual(s, r);
            case "CF_GET_DEPT_LEAVE_DATA": return dept(s, r);
            default: return null;
        }
    }

    private static JSONObject annual(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Employee e = s.employees.get(u.id);
        if (e == null) throw new Fail("查無 " + u.id + " 的特休資料");
        JSONArray list = new JSONArray();
        for (Store.LeaveLine l : e.lines) {
            list.put(l.date + " " + l.note + " " + Util.plain(l.days) + " 天");
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("LAST", Util.plain(e.earned - e.taken()));
        o.put("APPR", Util.plain(e.taken()));
        o.put("LIST", list);
        return o;
    }

    /** Days earned and taken of everyone under a unit: [earned, taken, members]. */
    static double[] totals(Store s, String unitId) {
        double earned = 0, taken = 0, members = 0;
        for (Store.Employee e : s.employees.values()) {
            if (e.unitId.equals(unitId)) {
                earned += e.earned;
                taken += e.taken();
                members++;
            }
        }
        for (Store.Unit un : s.units.values()) {
            if (un.parent.equals(unitId)) {
                double[] t = totals(s, un.id);
                earned += t[0];
                taken += t[1];
                members += t[2] + 1;
            }
        }
        return new double[] { earned, taken, members };
    }

    private static JSONObject dept(Store s, Req r) throws JSONException {
        Util.me(s, r);
        String dept = r.get("DEPT_ID").trim();
        if (!dept.isEmpty() && !s.units.containsKey(dept)) throw new Fail("查無此部門：" + dept);
        JSONArray data = new JSONArray();
        for (Store.Unit un : s.units.values()) {
            if (!un.parent.equals(dept)) continue;
            double[] t = totals(s, un.id);
            JSONObject o = new JSONObject();
            o.put("UNIT_ID", un.id);
            o.put("UNIT_NM", un.name);
            o.put("LEV_TYPE", "DEPT");
            o.put("LEAVE_EARM", t[0]);
            o.put("LEAVE_APPR", t[1]);
            o.put("NEXT_LEV_FLG", t[2] > 0 ? "Y" : "N");
            data.put(o);
        }
        for (Store.Employee e : s.employees.values()) {
            if (!e.unitId.equals(dept)) continue;
            JSONObject o = new JSONObject();
            o.put("UNIT_ID", e.id);
            o.put("UNIT_NM", e.name);
            o.put("LEV_TYPE", "EMP");
            o.put("LEAVE_EARM", e.earned);
            o.put("LEAVE_APPR", e.taken());
            o.put("NEXT_LEV_FLG", "N");
            data.put(o);
        }
        JSONObject o = Util.ok("FLAG", "");
        o.put("LEAVE_STAND", s.leaveStand);
        o.put("DATA", data);
        return o;
    }
}
