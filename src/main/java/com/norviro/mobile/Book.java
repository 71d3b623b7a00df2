/*
 * Translates English game prompts into Arabic and restores controller buttons within them. get
 * answers a prompt from the static tables: a bare label is looked up in L. Otherwise a "verb
 * button to action" line parsed by CMD is rebuilt from V, chip and A, or null comes back. fix
 * works on an existing translation instead: it collects the buttons the English names, using TOK
 * and AFTER, and swaps those buttons in the Arabic, first bracketed and then bare, for chips. The
 * text from either is meant to go to style last, which turns chips and face glyphs into coloured
 * spans; all state is the four maps filled once in the static block.
 */
package com.norviro.mobile;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Arabic for common game prompts: fixed labels, "press [button] to <action>" lines,
// and the canonical glyphs for controller buttons.
public class Book {

    // Gaming-button tokens the reader writes inline: [LB] (LB) (LT) …
    static final String BTN = "\\[?\\(?(?:LB|RB|LT|RT|L1|R1|L2|R2|L3|R3|LS|RS|R|L|A|B|X|Y|Triangle|Circle|Square|Cross|Options|Menu|View|Start|Select|Touchpad|Share|Create|Space|Enter|Esc|Shift|Ctrl|Tab|E|F|Q|[ⒶⒷⓍⓎ△○□✕✖×])\\)?\\]?";

    // The command shape the tables can answer: "Press [A] to <action>."
    static final Pattern CMD = Pattern.compile(
            "^(press|hold|tap|use|release|push|click|mash)\\s+(" + BTN + ")(?:\\s+(?:and|or|\\+|/)\\s+(" + BTN + "))?\\s+(?:to|for)\\s+([a-z' -]+?)\\s*[.!]?$",
            Pattern.CASE_INSENSITIVE);

    // A button written inline as [A], (A), (LT), (L1) or a bare LB/RB/LT/…; these tokens must survive translation.
    static final Pattern TOK = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(?:\\[([A-Za-z0-9]{1,8})\\]|\\(([A-Z]{1,2}[0-9]?)\\)|(LB|RB|LT|RT|L1|R1|L2|R2|L3|R3))(?![\\p{L}\\p{N}])");

    // Button written right AFTER its verb: "press A to / tap E to" — the letter has no brackets
    // ("tap E to call for help"), so TOK can't see it.
    static final Pattern AFTER = Pattern.compile(
            "\\b(?:press|hold|tap|release|mash|push|click)\\s+(A|B|X|Y|E|F|Q|R)(?=\\s+(?:to|for|and|or)\\b)",
            Pattern.CASE_INSENSITIVE);

    // A button written WITHOUT brackets in the translated text: A, B, X, Y, LB, R2, …
    // Caught as whole words only, so words that merely contain these letters are untouched,
    // and never inside a ⟦ ⟧ chip that the bracket pass has already made.
    static final Pattern BARE = Pattern.compile(
            "(?<![\\p{L}\\p{N}⟦])(LB|RB|LT|RT|L1|R1|L2|R2|L3|R3|A|B|X|Y)(?![\\p{L}\\p{N}⟧])");

    // A button token in the model's output, bracketed [A] or parenthesised (A).
    static final Pattern BR = Pattern.compile("\\[([A-Za-z0-9]{1,8})\\]|\\(([A-Za-z0-9]{1,8})\\)");

    /**
     * Maps a lowercased English verb to an Arabic imperative. Every verb CMD accepts has an entry
     * here, so get finds each verb it parses.
     */
    static final HashMap<String, String> V = new HashMap<>();
    /**
     * Keyed by the whole lowercased action phrase, and matched exactly, so each wording ("open the
     * map", "open map") needs its own entry. A phrase missing here makes get return null rather
     * than a partial translation.
     */
    static final HashMap<String, String> A;
    /**
     * Keyed by lowercased labels. get strips trailing "." and "!" before looking up, so
     * "Loading..." is looked up as "loading".
     */
    static final HashMap<String, String> L;
    /**
     * Maps button names and ready-made glyphs to one canonical glyph. Glyph keys map to themselves
     * so an already-drawn glyph survives chip, and ✖ and × fold into ✕.
     */
    static final HashMap<String, String> G;

    static {
        // Verbs..
        V.put("press", "اضغط");        V.put("push", "اضغط");
        V.put("click", "اضغط");        V.put("use", "استخدم");
        V.put("hold", "اضغط مطوّلًا على");
        V.put("tap", "انقر");          V.put("release", "اترك");
        V.put("mash", "اضغط بسرعة على");

        // Actions, keyed by the English phrase after "to"/"for"; the Arabic already carries its "ل".
        A = new HashMap<>();
        A.put("take cover", "للاحتماء");
        A.put("sprint", "للركض");       A.put("run", "للركض");
        A.put("jump", "للقفز");         A.put("reload", "لإعادة التعبئة");
        A.put("interact", "للتفاعل");   A.put("open the map", "لفتح الخريطة");
        A.put("open map", "لفتح الخريطة");
        A.put("skip", "للتخطي");        A.put("continue", "للمتابعة");
        A.put("pick up", "للالتقاط");   A.put("pick it up", "لالتقاطه");
        A.put("aim", "للتصويب");        A.put("shoot", "لإطلاق النار");
        A.put("fire", "لإطلاق النار");  A.put("crouch", "للانحناء");
        A.put("enter the vehicle", "لركوب المركبة");
        A.put("enter vehicle", "لركوب المركبة");
        A.put("exit the vehicle", "للنزول من المركبة");
        A.put("exit vehicle", "للنزول من المركبة");
        A.put("get in", "للركوب");      A.put("get out", "للنزول");
        A.put("talk", "للتحدث");        A.put("speak", "للتحدث");
        A.put("open the door", "لفتح الباب");
        A.put("open door", "لفتح الباب");
        A.put("open", "للفتح");         A.put("climb", "للتسلق");
        A.put("swim", "للسباحة");       A.put("dodge", "للمراوغة");
        A.put("roll", "للتدحرج");         A.put("heal", "للعلاج");
        A.put("open inventory", "لفتح الحقيبة");
        A.put("open the inventory", "لفتح الحقيبة");
        A.put("select", "للاختيار");
        A.put("go back", "للرجوع");     A.put("back", "للرجوع");
        A.put("confirm", "للتأكيد");    A.put("cancel", "للإلغاء");
        A.put("pause", "للإيقاف المؤقت");
        A.put("search", "للبحث");       A.put("loot", "للنهب");
        A.put("open the menu", "لفتح القائمة");
        A.put("open menu", "لفتح القائمة");
        A.put("switch weapons", "لتبديل السلاح");
        A.put("switch weapon", "لتبديل السلاح");
        A.put("change weapon", "لتبديل السلاح");
        A.put("melee", "للضرب");        A.put("attack", "للهجوم");
        A.put("block", "للصد");          A.put("parry", "للصد");
        A.put("throw", "للرمي");        A.put("grab", "للإمساك");
        A.put("hide", "للاختباء");      A.put("drive", "للقيادة");
        A.put("brake", "للفرملة");      A.put("accelerate", "للتسارع");
        A.put("honk", "لاستخدام البوق");
        A.put("call", "للاتصال");       A.put("answer", "للرد");
        A.put("lock on", "للتثبيت على الهدف"); A.put("focus", "للتركيز");
        A.put("zoom", "للتقريب");         A.put("take", "للأخذ");
        A.put("use", "للاستخدام");      A.put("examine", "للفحص");
        A.put("inspect", "للفحص");      A.put("read", "للقراءة");
        A.put("listen", "للاستماع");    A.put("sit", "للجلوس");
        A.put("stand up", "للوقوف");    A.put("vault", "للقفز فوق العائق");
        A.put("slide", "للانزلاق");     A.put("mount", "للركوب");
        A.put("dismount", "للنزول");    A.put("whistle", "للصفير");
        A.put("call your horse", "لمناداة الحصان");
        A.put("fast travel", "للانتقال السريع");
        A.put("save", "للحفظ");          A.put("view", "للعرض");
        A.put("change view", "لتغيير زاوية الكاميرا");
        A.put("toggle", "للتبديل");     A.put("equip", "للتجهيز");
        A.put("buy", "للشراء");         A.put("sell", "للبيع");
        A.put("craft", "للتصنيع");      A.put("upgrade", "للترقية");
        A.put("repair", "للإصلاح");     A.put("revive", "للإنعاش");
        A.put("help", "للمساعدة");      A.put("follow", "للمتابعة");
        A.put("wait", "للانتظار");      A.put("rest", "للراحة");
        A.put("sleep", "للنوم");
        A.put("eat", "للأكل");            A.put("drink", "للشرب");
        A.put("light", "للإشعال");      A.put("scan", "للمسح");
        A.put("track", "للتتبع");        A.put("mark", "للتعليم");
        A.put("ping", "للتعليم");        A.put("skip cutscene", "لتخطي المشهد");
        A.put("skip the cutscene", "لتخطي المشهد");
        A.put("start", "للبدء");          A.put("begin", "للبدء");
        A.put("retry", "لإعادة المحاولة");      A.put("restart", "لإعادة البدء");
        A.put("quit", "للخروج");          A.put("exit", "للخروج");
        A.put("leave", "للمغادرة");      A.put("respawn", "للعودة للعب");

        // Labels..
        L = new HashMap<>();
        L.put("continue", "متابعة");       L.put("skip", "تخطي");
        L.put("back", "رجوع");             L.put("confirm", "تأكيد");
        L.put("cancel", "إلغاء");        L.put("select", "اختيار");
        L.put("accept", "قبول");        L.put("decline", "رفض");
        L.put("yes", "نعم");             L.put("no", "لا");
        L.put("ok", "موافق");            L.put("loading", "جارٍ التحميل");
        L.put("loading...", "جارٍ التحميل…");
        L.put("paused", "متوقف مؤقتًا");
        L.put("resume", "استئناف");
        L.put("mission failed", "فشلت المهمة");
        L.put("mission passed", "نجحت المهمة");
        L.put("mission complete", "اكتملت المهمة");
        L.put("mission completed", "اكتملت المهمة");
        L.put("checkpoint reached", "وصلت نقطة الحفظ");
        L.put("game saved", "انحفظت اللعبة");
        L.put("saving", "جارٍ الحفظ…");
        L.put("autosaving", "حفظ تلقائي");
        L.put("you died", "مُتّ");      L.put("wasted", "مُتّ");
        L.put("busted", "انمسكت");
        L.put("new objective", "هدف جديد");
        L.put("objective updated", "تحدّث الهدف");
        L.put("objective complete", "اكتمل الهدف");
        L.put("quest complete", "اكتملت المهمة");
        L.put("level up", "ارتفع المستوى");
        L.put("new area discovered", "اكتشفت منطقة جديدة");
        L.put("hold to skip", "اضغط مطوّلًا للتخطي");
        L.put("press any button", "اضغط أي زر");
        L.put("press any button to continue", "اضغط أي زر للمتابعة");
        L.put("press any key", "اضغط أي زر");
        L.put("press any key to continue", "اضغط أي زر للمتابعة");
        L.put("retry", "إعادة المحاولة");
        L.put("restart from checkpoint", "البدء من نقطة الحفظ");
        L.put("quit to main menu", "الخروج للقائمة الرئيسية");
        L.put("main menu", "القائمة الرئيسية");
        L.put("settings", "الإعدادات");
        L.put("options", "الخيارات");
        L.put("inventory", "الحقيبة");
        L.put("map", "الخريطة");
        L.put("new game", "لعبة جديدة");
        L.put("load game", "تحميل لعبة");
        L.put("quit game", "الخروج من اللعبة");
        L.put("exit game", "الخروج من اللعبة");

        // Glyphs..
        G = new HashMap<>();
        G.put("A", "Ⓐ");   G.put("B", "Ⓑ");   G.put("X", "Ⓧ");   G.put("Y", "Ⓨ");
        G.put("Triangle", "△");
        G.put("Circle", "○"); G.put("Square", "□");
        G.put("Cross", "✕");
        G.put("Ⓐ", "Ⓐ");  G.put("Ⓑ", "Ⓑ");  G.put("Ⓧ", "Ⓧ");  G.put("Ⓨ", "Ⓨ");
        G.put("△", "△");  G.put("○", "○");  G.put("□", "□");  G.put("✕", "✕");
        G.put("✖", "✕");  G.put("×", "✕");
    }

    // Strip the reader's brackets: "[A]" -> "A", "LT" -> "LT".
    static String clean(String t) {
        // Removes any run of leading "[" or "(" and any run of trailing "]" or ")", without
        // checking that they pair up. For example "[(A)]" gives "A" and "(LT" gives "LT".
        return t.replaceAll("^[\\[(]+|[\\])]+$", "").trim();
    }

    // The canonical glyph for a button token, or the name wrapped in ⟦ ⟧ when it has none.
    static String chip(String tok) {
        String c = clean(tok);
        // A linear scan with equalsIgnoreCase, so "a" yields Ⓐ and "triangle" yields △ even though
        // the keys are capitalised.
        for (String name : G.keySet()) if (name.equalsIgnoreCase(c)) return G.get(name);
        // A name with no glyph is uppercased inside ⟦ ⟧, for example "[lb]" gives "⟦LB⟧". style
        // looks for exactly these two brackets to draw a chip.
        return "⟦" + c.toUpperCase(Locale.ROOT) + "⟧";
    }

    // The tables' answer for an English line, or null if they don't cover it.
    static String get(String english) {
        if (english == null) return null;
        // Collapses whitespace runs to single spaces so labels match their keys and CMD sees one
        // space between words.
        String t = english.trim().replaceAll("\\s+", " ");
        // Labels are tried before commands. "Mission Failed!" becomes "mission failed" and returns
        // فشلت المهمة. "Press any button to continue" is also answered here; CMD could not parse
        // it because "any button" is no button token.
        String direct = L.get(t.replaceAll("[.!]+$", "").toLowerCase(Locale.ROOT));
        if (direct != null) return direct; // bare label.
        Matcher m = CMD.matcher(t);
        // matches() requires the whole line to fit CMD, so extra words before or after return
        // null.
        if (!m.matches()) return null;
        // Group 4 is the lazy action phrase; the pattern is case-insensitive, so it is lowercased
        // before lookup. For "Hold [LT] to aim." the groups are hold, [LT] and aim, giving "اضغط
        // مطوّلًا على ⟦LT⟧ للتصويب".
        String action = A.get(m.group(4).trim().toLowerCase(Locale.ROOT));
        if (action == null) return null;
        String verb = V.get(m.group(1).toLowerCase(Locale.ROOT));
        if (verb == null) verb = "اضغط";

        String out = verb + " " + chip(m.group(2));              // verb + first button
        // "and", "or", "+" and "/" all become the prefix و attached to the second chip. "Press A
        // or B to jump" gives "اضغط Ⓐ وⒷ للقفز".
        if (m.group(3) != null) out += " و" + chip(m.group(3));  // "and" + second button
        return out + " " + action;
    }

    // Every button the English line names is put back into the translation as its chip,
    // wherever the translation writes it as [X], (X) or a bare name.
    // The translation is returned unchanged if the source names no buttons.
    static String fix(String english, String ar) {
        // A null English line, or a null or empty translation, is returned as given.
        if (english == null || ar == null || ar.length() == 0) return ar;
        HashSet<String> must = new HashSet<>();
        Matcher tm = TOK.matcher(english);
        while (tm.find()) for (int i = 1; i <= 3; i++) if (tm.group(i) != null) must.add(tm.group(i).toUpperCase(Locale.ROOT));
        Matcher am = AFTER.matcher(english);
        while (am.find()) must.add(am.group(1).toUpperCase(Locale.ROOT));
        // With no buttons named in the source, the translation is returned untouched.
        if (must.isEmpty()) return ar;

        // bracket case: a bracketed token the source also names becomes its chip.
        StringBuffer sb = new StringBuffer();
        Matcher bm = BR.matcher(ar);
        while (bm.find()) {
            String tok = bm.group(1) != null ? bm.group(1) : bm.group(2);
            // The set is checked with the uppercased name, but chip gets the token as written,
            // since chip ignores case itself. A bracketed name the source does not mention keeps
            // its original brackets.
            String rep = must.contains(tok.toUpperCase(Locale.ROOT)) ? chip(tok) : bm.group();
            // quoteReplacement stops any "$" or "\" in the replacement being read as a group
            // reference by appendReplacement.
            bm.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        bm.appendTail(sb);
        String withBrackets = sb.toString();

        // bare case: the model wrote A/B/X/Y/LB/… without brackets — replace the ones the source names.
        StringBuffer sb2 = new StringBuffer();
        // This second pass runs over the output of the bracket pass. BARE is case-sensitive and
        // whole-word, so "BOX" or an "A" touching any letter or digit, Arabic included, is not
        // matched, nor is the name inside a chip made above ("⟦LT⟧" stays as it is).
        Matcher rm = BARE.matcher(withBrackets);
        while (rm.find()) {
            // No uppercasing is needed because BARE only captures uppercase names. A bare name the
            // source does not mention is written back unchanged.
            String rep = must.contains(rm.group(1)) ? chip(rm.group(1)) : rm.group();
            rm.appendReplacement(sb2, Matcher.quoteReplacement(rep));
        }
        rm.appendTail(sb2);

        return sb2.toString();
    }

    // Colours a finished line: each ⟦…⟧ chip gets a background and text colour, and each
    // face glyph (Ⓐ Ⓑ Ⓧ Ⓨ △ ○ □ ✕) its own colour. Returns the plain text if nothing matched.
    static CharSequence style(String text) {
        if (text == null) return "";
        // The SpannableString is created only on the first thing to colour, so text with no chips
        // or glyphs comes back as the same String.
        SpannableString sp = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '⟦') {
                // Since text[i] is "⟦", a found "⟧" is always after i. With no closing bracket,
                // indexOf gives -1, the "⟦" stays unstyled and the scan goes on.
                int e = text.indexOf('⟧', i);          // the closing bracket of this chip
                if (e > i) {
                    if (sp == null) sp = new SpannableString(text);
                    // The span runs from the opening bracket to one past the closing one, so both
                    // brackets share the chip's background.
                    sp.setSpan(new BackgroundColorSpan(0xFFF0A06A), i, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(0xFF1A0D05), i, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Jumping to the closing bracket means characters inside a chip are never
                    // coloured as glyphs.
                    i = e;
                }
            } else {
                // Zero serves as "no colour". Every real colour from col has an FF alpha byte, so
                // none of them is zero.
                int color = col(c);
                if (color != 0) {
                    if (sp == null) sp = new SpannableString(text);
                    sp.setSpan(new ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return sp == null ? text : sp;
    }

    /**
     * Returns an opaque ARGB colour for each of the eight canonical face glyphs and 0 for anything
     * else. It has no cases for ✖ or ×, which only get coloured once chip has folded them to ✕.
     */
    static int col(char c) {
        switch (c) {
            case 'Ⓐ': return 0xFF4CD964; case 'Ⓧ': return 0xFF3FA9FF;
            case 'Ⓑ': return 0xFFFF4D4D; case 'Ⓨ': return 0xFFFFD23F;
            case '△': return 0xFF39D98A; case '○': return 0xFFFF5A5A;
            case '□': return 0xFFFF7AC8; case '✕': return 0xFF5AA8FF;
            default:  return 0;
        }
    }
}
