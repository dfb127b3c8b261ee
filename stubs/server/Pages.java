package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTML pages the app shows in its WebView. Links use the app's obviren://COMMAND?ARG scheme
 * (MTYWebView.handleObvirenUrl). Pages with study links define getPlanItem(N), which returns the
 * plan object MTYStudyPlanAtvy.loadPlanJson reads; N is the item's place on that page.
 */
final class Pages {
    /** Escapes <, >, & and quotes as \\u escapes, so the JSON is safe inside a script element. */
    private static final Gson SCRIPT_GSON = new Gson();
    static final String[] ITEM_IDS = {"monthly_0127_a1", "monthly_0127_a2", "yearly_0127_a1"};
    static final String[] ITEM_NAMES = {"1개월 이용권 A", "1개월 이용권 B", "12개월 이용권"};

    private Pages() {
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String a(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    static String page(String title, CharSequence body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String script(List<JsonObject> items) {
        return "<script>\nvar PLAN_ITEMS = " + SCRIPT_GSON.toJson(items) + ";\n"
                + "function getPlanItem(n) { return PLAN_ITEMS[n]; }\n</script>\n";
    }

    private static String userLine(State.User u) {
        return u == null
                ? "<p>로그인하면 학습 기록이 저장됩니다. " + a("obviren://login", "로그인") + "</p>\n"
                : "<p>" + esc(u.name == null || u.name.isEmpty() ? u.email : u.name) + "님</p>\n";
    }

    /** The bookmark's plan with isContinue and the saved position and totals, or null. */
    private static JsonObject continueItem(ObvirenServer s, State.User u) {
        JsonObject plan = s.bookmarkPlan(u);
        if (plan == null) {
            return null;
        }
        Map<String, String> mark = s.state.bookmarks.get(u.id);
        plan.addProperty("isContinue", true);
        for (String k : new String[]{"curSetIdx", "curSubSetIdx", "sentenceIdx", "duration",
                "readingWordCount", "speakingWordCount", "shadowingWordCount"}) {
            plan.addProperty(k, toInt(mark.get(k)));
        }
        plan.addProperty("completes", mark.getOrDefault("completes", ""));
        return plan;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Adds the continue item, if any, to items and returns its list entry ("" when none). */
    private static String continueLine(ObvirenServer s, State.User u, List<JsonObject> items) {
        JsonObject cont = continueItem(s, u);
        if (cont == null) {
            return "";
        }
        Map<String, String> mark = s.state.bookmarks.get(u.id);
        String text = "이어하기: " + mark.getOrDefault("bookTitle", "") + " · " + mark.getOrDefault("stepName", "");
        items.add(cont);
        return "<ul class=\"continue\"><li>" + a("obviren://studyPlanItem?" + (items.size() - 1), text) + "</li></ul>\n";
    }

    private static Map<String, List<JsonObject>> byPlan(ObvirenServer s) {
        Map<String, List<JsonObject>> plans = new LinkedHashMap<>();
        for (JsonObject item : s.catalog.planItems()) {
            plans.computeIfAbsent(item.get("planTitle").getAsString(), k -> new ArrayList<>()).add(item);
        }
        return plans;
    }

    private static Long doneAt(ObvirenServer s, State.User u, JsonObject item) {
        Map<String, Long> done = u == null ? null : s.state.planDone.get(u.id);
        return done == null ? null : done.get(ObvirenServer.planKey(ObvirenServer.str(item, "bookGroupId"),
                ObvirenServer.str(item, "planId"), ObvirenServer.str(item, "idx")));
    }

    private static String itemLine(List<JsonObject> items, JsonObject item, String mark) {
        items.add(item);
        return "<li>" + a("obviren://studyPlanItem?" + (items.size() - 1), item.get("title").getAsString())
                + (mark.isEmpty() ? "" : " <span class=\"mark\">" + esc(mark) + "</span>") + "</li>\n";
    }

    /** Today: per plan, the items finished today (marked) and the next unfinished item. */
    static String today(ObvirenServer s, ObvirenServer.Req r, State.User u) {
        List<JsonObject> items = new ArrayList<>();
        StringBuilder b = new StringBuilder(userLine(u));
        b.append(continueLine(s, u, items));
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (Map.Entry<String, List<JsonObject>> plan : byPlan(s).entrySet()) {
            b.append("<h2>").append(esc(plan.getKey())).append("</h2>\n<ul>\n");
            boolean next = false;
            for (JsonObject item : plan.getValue()) {
                Long at = doneAt(s, u, item);
                if (at != null && at >= dayStart) {
                    b.append(itemLine(items, item, "✔ 완료"));
                } else if (at == null && !next) {
                    next = true;
                    b.append(itemLine(items, item, "오늘 학습"));
                }
            }
            if (!next) {
                b.append("<li>이 플랜의 학습을 모두 마쳤습니다.</li>\n");
            }
            b.append("</ul>\n");
        }
        b.append("<p>").append(a("obviren://plan", "전체 플랜 보기")).append("</p>\n").append(script(items));
        return page("오늘의 학습", b);
    }

    /** All plans and items, finished ones marked. */
    static String plan(ObvirenServer s, ObvirenServer.Req r, State.User u) {
        List<JsonObject> items = new ArrayList<>();
        StringBuilder b = new StringBuilder(userLine(u));
        b.append(continueLine(s, u, items));
        for (Map.Entry<String, List<JsonObject>> plan : byPlan(s).entrySet()) {
            int done = 0;
            StringBuilder list = new StringBuilder();
            for (JsonObject item : plan.getValue()) {
                boolean isDone = doneAt(s, u, item) != null;
                done += isDone ? 1 : 0;
                list.append(itemLine(items, item, isDone ? "✔ 완료" : ""));
            }
            b.append("<h2>").append(esc(plan.getKey())).append(" (").append(done).append('/')
                    .append(plan.getValue().size()).append(")</h2>\n<ul>\n").append(list).append("</ul>\n");
        }
        b.append("<p>").append(a("obviren://plan", "새로고침")).append(" | ").append(a("obviren://home", "홈")).append("</p>\n");
        b.append(script(items));
        return page("학습 플랜", b);
    }

    /** The books, each with a one-book study plan, its video and its words. */
    static String books(ObvirenServer s, ObvirenServer.Req r, State.User u) {
        List<JsonObject> items = new ArrayList<>();
        StringBuilder b = new StringBuilder(userLine(u));
        for (JsonObject book : s.catalog.books.values()) {
            long id = book.get("bookId").getAsLong();
            b.append("<div class=\"book\">\n<img src=\"").append(esc(r.baseUrl + "/images/" + id + ".png"))
                    .append("\" width=\"64\" height=\"64\" alt=\"\">\n<h2>").append(esc(book.get("mainTitle").getAsString()))
                    .append("</h2>\n<p>").append(esc(book.get("subTitle").getAsString())).append(" · 레벨 ")
                    .append(book.get("level").getAsInt()).append(" · ").append(book.get("line").getAsInt()).append("문장</p>\n");
            if (u != null) {
                long scraps = s.state.scraps.getOrDefault(u.id, Collections.emptyList()).stream().filter(x -> x.bookId == id).count();
                long words = s.state.pockets.getOrDefault(u.id, Collections.emptyList()).stream().filter(x -> x.bookId == id).count();
                b.append("<p>스크랩 ").append(scraps).append(" · 단어장 ").append(words).append("</p>\n");
            }
            items.add(s.catalog.bookPlan(id));
            b.append("<p>").append(a("obviren://studyPlanItem?" + (items.size() - 1), "학습하기")).append(" | ")
                    .append(a("obviren://youtube?" + book.get("youtube").getAsString(), "영상 보기")).append("</p>\n<ul>\n");
            for (JsonElement w : book.getAsJsonArray("dicWords")) {
                String word = w.getAsJsonObject().get("word").getAsString();
                b.append("<li>").append(a("obviren://searchWord?" + word, word)).append(' ')
                        .append(esc(w.getAsJsonObject().get("meaning").getAsString())).append(' ')
                        .append(a("obviren://playWordAudio?" + word, "🔊")).append("</li>\n");
            }
            b.append("</ul>\n</div>\n");
        }
        b.append(script(items));
        return page("책 목록", b);
    }

    static String menu(ObvirenServer s, ObvirenServer.Req r, State.User u) {
        StringBuilder b = new StringBuilder(userLine(u)).append("<ul>\n");
        b.append("<li>").append(a("obviren://home", "홈")).append("</li>\n");
        b.append("<li>").append(a("obviren://plan", "학습 플랜")).append("</li>\n");
        if (u != null) {
            b.append("<li>").append(a("obviren://userInfo", "내 정보 (" + u.email + ")")).append("</li>\n");
            b.append("<li>").append(a(r.baseUrl + "/reading/coupon?os=android", "이용권")).append("</li>\n");
            b.append("<li>").append(a("obviren://logout", "로그아웃")).append("</li>\n");
        } else {
            b.append("<li>").append(a("obviren://login", "로그인 / 가입")).append("</li>\n");
            b.append("<li>").append(a(r.baseUrl + "/reading/coupon?os=android", "이용권")).append("</li>\n");
        }
        b.append("<li>").append(a("obviren://setting", "학습 설정")).append("</li>\n");
        b.append("<li>").append(a("obviren://install", "앱 링크 보내기")).append("</li>\n");
        b.append("</ul>\n<p>메뉴 버전 ").append(esc(r.p("version"))).append("</p>\n");
        return page("메뉴", b);
    }

    static String coupon(ObvirenServer s, ObvirenServer.Req r, State.User u) {
        StringBuilder b = new StringBuilder(userLine(u));
        b.append("<p class=\"state\">현재 상태: 무료 이용 중 (이용권 없음)</p>\n");
        long[] trial = u == null ? null : s.state.trials.get(u.id);
        if (trial != null && trial[0] == LocalDate.now().toEpochDay()) {
            b.append("<p>오늘의 1시간 무료 학습 종료: ").append(time(trial[1])).append("</p>\n");
        } else {
            b.append("<p>하루 1시간 무료로 학습할 수 있습니다.</p>\n");
        }
        b.append("<h2>이용권 구매</h2>\n<ul>\n");
        for (int i = 0; i < ITEM_IDS.length; i++) {
            b.append("<li>").append(a("obviren://buyItem?" + ITEM_IDS[i], ITEM_NAMES[i])).append("</li>\n");
        }
        b.append("</ul>\n<ul>\n<li>").append(a("obviren://restoreCoupon", "구매 내역 복원")).append("</li>\n");
        b.append("<li>").append(a("obviren://reloadCoupon", "새로고침")).append("</li>\n");
        b.append("<li>").append(a("obviren://cancelSubs?none", "구독 취소 (등록된 구독 없음)")).append("</li>\n");
        if (u == null) {
            b.append("<li>").append(a("obviren://loginAlert", "구매하려면 로그인하세요")).append("</li>\n");
        }
        b.append("</ul>\n");
        return page("이용권", b);
    }

    /** The result page of /app/studyFinish: this session and the user's totals. */
    static String studyFinish(ObvirenServer s, ObvirenServer.Req r, State.StudyRecord rec) {
        StringBuilder b = new StringBuilder();
        if (rec == null) {
            b.append("<p>로그인 정보가 없어 학습 기록을 저장하지 못했습니다.</p>\n");
        } else {
            State.User u = s.apiUser(r);
            b.append("<p>학습 시간: ").append(duration(rec.durationMillis)).append("</p>\n<ul>\n")
                    .append("<li>읽기 단어: ").append(rec.readingWordCount).append("</li>\n")
                    .append("<li>말하기 단어: ").append(rec.speakingWordCount).append("</li>\n")
                    .append("<li>쉐도잉 단어: ").append(rec.shadowingWordCount).append("</li>\n")
                    .append("<li>합계: ").append(rec.wordCount).append("</li>\n</ul>\n");
            long millis = 0, words = 0;
            List<State.StudyRecord> all = s.state.studies.get(u.id);
            for (State.StudyRecord x : all) {
                millis += x.durationMillis;
                words += x.wordCount;
            }
            b.append("<h2>누적</h2>\n<p>학습 ").append(all.size()).append("회 · 시간 ").append(duration(millis))
                    .append(" · 단어 ").append(words).append("</p>\n");
        }
        b.append("<p>").append(a("obviren://finish", "닫기")).append(" | ").append(a("obviren://home", "홈")).append("</p>\n");
        return page("학습 완료", b);
    }

    static String duration(long millis) {
        long sec = millis / 1000;
        return sec >= 3600 ? String.format("%d시간 %d분 %d초", sec / 3600, sec / 60 % 60, sec % 60)
                : String.format("%d분 %d초", sec / 60, sec % 60);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
