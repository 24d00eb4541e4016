/*
 * Constants that define a flashcard note type. It holds the field names, one card's front and back
 * HTML templates, the shared CSS with two bundled font faces, the model name and the tag set. Each
 * {{Name}} placeholder in a template refers to an entry of FIELDS.
 */
package com.drareza.ebdic;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AnkiEBDicConfig {
    /**
     * This is not final, but MODEL_NAME copies it once during class initialisation, so assigning
     * it later leaves MODEL_NAME as "EBDic_v1".
     */
    public static String VERSION = "v1";

    /**
     * Order matters because the templates name fields by these strings. Dictionary, Word, Context
     * and Tool appear in the templates below, and "key" appears in none of them.
     */
    public static final String[] FIELDS = {
            "key", "Dictionary", "Word", "Context", "Tool"
    };

    public static final String[] CARD_NAMES = new String[]{ "Card 1" };

	public static final String QFMT1 = "<style>.fontcode {width:22px;height:22px} .hfontcode {width:11px;height:22px}</style>"
			+ "<div class='title' style='position:absolute;top:50%;left:0;-webkit-transform:translateY(-50%);transform:translateY(-50%);width:100%;'><div style='text-align:center; width:100%'><span class='dictionary'>{{Dictionary}}</span>"
			+ "\n<br>"
			+ "<br><span style='font-size:22px;'>{{Word}}</span></div>"
			+ "<br><div class='tool' style='text-align:center;font-size:26px;width:100%';>{{Tool}}</div></div>";
	public static final String QFMT2 = "<style> .emphasized_word { color:white;}</style><div class='context'>\n{{Context}}\n</div>";

	public static final String AFMT1 = "<div class='title'><span class='dictionary'>{{Dictionary}}</span>"
			+ "\n<br>{{Word}}<div class='tool'>{{Tool}}</div></div>" + "\n<hr>\n"
			+ "<div class='context'>\n{{Context}}\n</div>";
	public static final String AFMT2 = "<div class='title'><span class='dictionary'>{{Dictionary}}</span>"
			+ "\n<br>{{Word}}" + "</div><hr>"
			+ "<div class='context'>\n{{Context}}\n</div>";

    /**
     * There is one front and one back template, which pairs index by index with the single entry
     * in CARD_NAMES.
     */
    public static final String[] QFMT = new String[] {QFMT1};
    public static final String[] AFMT = new String[] {AFMT1};

    public static final String CSS = ".card {\n"
            + " font-family: NotoSansJP;\n" + " font-size: 16px;\n"
            + " text-align: left;\n" + " color: black;\n"
            + " background-color: white;\n" + " word-wrap: break-word;\n"
            + "}\n"
            + "@font-face { font-family: \"NotoSansJP\"; src: url('_NotoSansJP-Regular.otf'); }\n"
            + "@font-face { font-family: \"NotoSansJP\"; src: url('_NotoSansJP-Bold.otf'); font-weight: bold; }\n"
            + "\n"
            + ".dictionary {color:#BB1B15}\n"
            + ".tool {text-align:right} .tool a{ text-decoration: none !important}\n"
            + ".context .title { padding: 16px; }";

    public static final String MODEL_NAME = "EBDic_" + VERSION;

    /**
     * A mutable set that holds one tag, the package name.
     */
    public static final Set<String> TAGS = new HashSet<String>(
            Collections.singletonList("com.drareza.ebdic"));
}
