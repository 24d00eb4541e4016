/*
 * Stand-in for the app's native dictionary engine libEBDic (not part of this project): the JNI
 * side of IWebHttpServer.initEB/initSetting and of EBDic's engine natives. It answers from the
 * StarDict books of the dictionary folder (stardict.c): search by method over the selected
 * books, hit lists, entries as paragraphs, the headword index as menu, a two-field multi search.
 * It does not do EPWING/MDict books, gaiji glyphs or gaiji map storage, image menus, sound,
 * the spell MDX, Chinese conversion, English inflection detection or multi-search candidates.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "ebdic.h"

#define FN(name) JNICALL Java_com_drareza_ebdic_EBDic_##name
#define METHOD_MASK 0x3f        /* begin, end, exact, cross, multi search, menu */

static int ref_count;
static volatile int stop_req, map_stop;
/* JniSetting keys: 0 English past tense, 1 paragraph title, 2 separate capture order,
 * 3 Chinese convert, 4 JNI debug */
static int jni_set[8] = {1, 1};
/* selection slots: 0 main, 1 temporary, 2 capture window; n < 0 = no order pushed (all books) */
static struct slot { int book, n, *order; } slots[3] = {{-1, -1}, {-1, -1}, {-1, -1}};
static int *para_sizes, n_para;
static int main_method, capture_method;
static int web_list = 100, web_inc = 10, web_para = 10;
static int app_list = 20, app_auto = 20, text_view = 5, cap_list = 10, cap_auto = 10;
static struct hit { int book, page; } *hits;
static int nhits, hits_cap;
static int end_page = -1, end_offset = -1;
static jclass server_cls;       /* IWebHttpServer, for updateSearchAllProgress */

/* ---- strings between Java (UTF-16) and the books (UTF-8) ---- */

static char *utf8(JNIEnv *env, jstring s)
{
	buf b = {0};
	const jchar *c;
	jsize n, i;

	if (!s)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	buf_add(&b, "", 0);
	for (i = 0; i < n; i++) {
		unsigned u = c[i];
		char t[4];
		int k;

		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (u < 0x80) {
			t[0] = u; k = 1;
		} else if (u < 0x800) {
			t[0] = 0xC0 | u >> 6; t[1] = 0x80 | (u & 63); k = 2;
		} else if (u < 0x10000) {
			t[0] = 0xE0 | u >> 12; t[1] = 0x80 | (u >> 6 & 63); t[2] = 0x80 | (u & 63); k = 3;
		} else {
			t[0] = 0xF0 | u >> 18; t[1] = 0x80 | (u >> 12 & 63);
			t[2] = 0x80 | (u >> 6 & 63); t[3] = 0x80 | (u & 63); k = 4;
		}
		buf_add(&b, t, k);
	}
	(*env)->ReleaseStringChars(env, s, c);
	return b.p;
}

static jstring jstr(JNIEnv *env, const char *s, size_t n)
{
	jchar *u = malloc((n + 1) * sizeof *u);
	size_t i = 0;
	jsize k = 0;
	jstring r;

	while (i < n) {
		unsigned c = (unsigned char)s[i], v, need, j;

		need = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : 9;
		v = need == 0 ? c : need == 1 ? c & 0x1F : need == 2 ? c & 0x0F : c & 0x07;
		for (j = 1; need < 9 && j <= need; j++) {
			if (i + j >= n || ((unsigned char)s[i + j] & 0xC0) != 0x80)
				break;
			v = v << 6 | ((unsigned char)s[i + j] & 63);
		}
		if (need == 9 || j <= need) {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		i += need + 1;
		if (v >= 0x10000) {
			u[k++] = 0xD800 + ((v - 0x10000) >> 10);
			u[k++] = 0xDC00 + ((v - 0x10000) & 0x3FF);
		} else {
			u[k++] = v;
		}
	}
	r = (*env)->NewString(env, u, k);
	free(u);
	return r;
}

static jstring jstr0(JNIEnv *env, const char *s)
{
	return jstr(env, s, strlen(s));
}

static char *trimmed(JNIEnv *env, jstring s)
{
	char *t = utf8(env, s), *p, *e;

	if (!t)
		return NULL;
	for (p = t; *p == ' '; p++)
		;
	for (e = p + strlen(p); e > p && e[-1] == ' '; e--)
		;
	memmove(t, p, e - p);
	t[e - p] = 0;
	return t;
}

static void set_static(JNIEnv *env, jclass cls, const char *name, const char *sig, jobject v)
{
	jfieldID f = (*env)->GetStaticFieldID(env, cls, name, sig);

	if (f)
		(*env)->SetStaticObjectField(env, cls, f, v);
	else
		(*env)->ExceptionClear(env);
}

static void get_int(JNIEnv *env, jclass cls, const char *name, int *v)
{
	jfieldID f = cls ? (*env)->GetStaticFieldID(env, cls, name, "I") : NULL;

	if (f)
		*v = (*env)->GetStaticIntField(env, cls, f);
	else
		(*env)->ExceptionClear(env);
}

static jintArray ints(JNIEnv *env, const jint *v, int n)
{
	jintArray a = (*env)->NewIntArray(env, n);

	(*env)->SetIntArrayRegion(env, a, 0, n, v);
	return a;
}

static int valid(int book)
{
	return book >= 0 && book < sd_nbooks;
}

/* ---- hit list ---- */

static void add_hit(int book, int page)
{
	if (nhits == hits_cap)
		hits = realloc(hits, (hits_cap = hits_cap ? hits_cap * 2 : 64) * sizeof *hits);
	hits[nhits].book = book;
	hits[nhits++].page = page;
}

/* "<font color=#f77400> DicName </font> headword<ref page:offset:book>" per hit */
static jobjectArray labels(JNIEnv *env)
{
	jobjectArray a = (*env)->NewObjectArray(env, nhits, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < nhits; i++) {
		sd_book *bk = &sd_books[hits[i].book];
		const char *w = bk->ent[hits[i].page].word;
		buf b = {0};
		jstring s;

		buf_str(&b, "<font color=#f77400> ");
		buf_esc(&b, bk->name, strlen(bk->name));
		buf_str(&b, " </font> ");
		buf_esc(&b, w, strlen(w));
		buf_str(&b, "<ref ");
		buf_int(&b, hits[i].page);
		buf_str(&b, ":0:");
		buf_int(&b, hits[i].book);
		buf_str(&b, ">");
		s = jstr(env, b.p, b.n);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(b.p);
	}
	return a;
}

static void publish(JNIEnv *env, jclass cls)
{
	set_static(env, cls, "m_search_list", "[Ljava/lang/String;", labels(env));
	set_static(env, cls, "mm_search_list", "[Ljava/lang/String;", labels(env));
}

/* books of a slot: one chosen book, else the checked books in the user's order */
static int book_list(int slot, int *out)
{
	struct slot *s = &slots[slot];
	int n = 0, i;

	if (valid(s->book)) {
		out[0] = s->book;
		return 1;
	}
	for (i = 0; i < (s->n < 0 ? sd_nbooks : s->n); i++)
		if (s->n < 0 || valid(s->order[i]))
			out[n++] = s->n < 0 ? i : s->order[i];
	return n;
}

static int para_count(int book, int from_server)
{
	int n = book < n_para && para_sizes[book] > 0 ? para_sizes[book]
		: from_server == 1 ? web_para : text_view;

	return n > 0 ? n : 1;
}

/* ---- matching and rendering ---- */

static int match(const sd_book *bk, int i, int method, const char *q)
{
	const char *w = bk->ent[i].word, *body;
	char *t, *tok, *sv, type;
	size_t len;
	int ok = 0;

	switch (method) {
	case 0: return ci_prefix(w, q);
	case 1: return ci_suffix(w, q);
	case 2: return ci_eq(w, q);
	case 3: /* every word typed is in the headword */
		t = strdup(q);
		for (tok = strtok_r(t, " ", &sv); tok && (ok = ci_mem(w, strlen(w), tok)); tok = strtok_r(NULL, " ", &sv))
			;
		free(t);
		return ok;
	case 4:
		body = sd_body(bk, i, &len, &type);
		return ci_mem(body, len, q);
	}
	return 0;
}

/* HTML bodies: "bword://word" links get "/book" as the Java side expects */
static void add_html(buf *b, const char *s, size_t n, int book)
{
	const char *end = s + n, *p, *q;

	while ((p = memmem(s, end - s, "bword://", 8))) {
		for (q = p + 8; q < end && !strchr("\"'> \t\r\n", *q); q++)
			;
		buf_add(b, s, q - s);
		buf_str(b, "/");
		buf_int(b, book);
		s = q;
	}
	buf_add(b, s, end - s);
}

static void render(buf *b, int book, int page)
{
	const sd_book *bk = &sd_books[book];
	const char *w = bk->ent[page].word, *body;
	size_t len;
	char type;

	body = sd_body(bk, page, &len, &type);
	buf_str(b, "<p>");
	if (jni_set[1]) {       /* paragraph title */
		buf_str(b, "<b>");
		buf_esc(b, w, strlen(w));
		buf_str(b, "</b><br>");
	}
	if (type == 'h' || type == 'g')
		add_html(b, body, len, book);
	else
		buf_esc(b, body, len);
	buf_str(b, "</p>");
}

static jstring done(JNIEnv *env, buf *b)
{
	jstring r = jstr(env, b->p ? b->p : "", b->n);

	free(b->p);
	return r;
}

static void progress(JNIEnv *env, const char *name, int pct, int dic_hits, int from_server,
		     int total_dics, int acc_dics)
{
	jmethodID m;
	jstring s;

	if (!server_cls)
		return;
	m = (*env)->GetStaticMethodID(env, server_cls, "updateSearchAllProgress",
				      "(Ljava/lang/String;IIIIII)V");
	if (!m) {
		(*env)->ExceptionClear(env);
		return;
	}
	s = jstr0(env, name);
	(*env)->CallStaticVoidMethod(env, server_cls, m, s, pct, nhits, dic_hits, from_server,
				     total_dics, acc_dics);
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, s);
}

/* ---- IWebHttpServer ---- */

JNIEXPORT jstring JNICALL Java_com_drareza_webserver_IWebHttpServer_initEB(JNIEnv *env, jobject thiz, jstring dir)
{
	char *d = utf8(env, dir);
	buf img = {0};
	int i;

	if (!server_cls)
		server_cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
	if (!d)
		return jstr0(env, "");
	buf_str(&img, d);
	buf_str(&img, "/img_storage");
	nhits = 0;
	n_para = 0;
	for (i = 0; i < 3; i++)
		slots[i].book = slots[i].n = -1;
	i = sd_open_dir(d, img.p);
	free(d);
	if (i == 0) {
		free(img.p);
		return jstr0(env, "");
	}
	mkdir(img.p, 0777);
	ref_count++;
	return done(env, &img);
}

/* reads the settings the service keeps in static fields */
JNIEXPORT void JNICALL Java_com_drareza_webserver_IWebHttpServer_initSetting(JNIEnv *env, jclass cls)
{
	jclass s = (*env)->FindClass(env, "com/drareza/ebdic/EBDicSettings");

	if (!server_cls)
		server_cls = (*env)->NewGlobalRef(env, cls);
	get_int(env, cls, "searchMethod", &main_method);
	get_int(env, cls, "web_settings_list_size", &web_list);
	get_int(env, cls, "web_settings_inc_list_size", &web_inc);
	get_int(env, cls, "web_settings_paragraphs_size", &web_para);
	if (!s)
		(*env)->ExceptionClear(env);
	get_int(env, s, "ListViewSize", &app_list);
	get_int(env, s, "ListAutoSearchViewSize", &app_auto);
	get_int(env, s, "TextViewSize", &text_view);
}

/* ---- search and hit list ---- */

JNIEXPORT jstring FN(SearchWord)(JNIEnv *env, jclass cls, jstring text, jstring orig, jobjectArray words,
		jint from_server, jint increment, jint from_increment, jint multi_id, jint multi_book,
		jint list_mode, jint temp_method, jstring kanji, jint capture)
{
	int nw = words ? (*env)->GetArrayLength(env, words) : 0;
	char **qs = calloc(nw + 1, sizeof *qs), *f0 = NULL, *f1 = NULL;
	int *books = malloc((sd_nbooks + 1) * sizeof *books);
	int method, limit, nb = 0, nq = 0, bi, i, j, total = 0, scanned = 0;
	buf out = {0};

	stop_req = 0;
	nhits = 0;
	method = temp_method >= 0 ? temp_method : capture ? capture_method : main_method;
	if (method == 6)
		method = 2;
	limit = capture ? (increment ? cap_auto : cap_list)
		: from_server == 1 ? (increment ? web_inc : web_list) : (increment ? app_auto : app_list);
	if (limit <= 0)
		limit = INT_MAX;

	if (multi_id >= 0 && valid(multi_book)) {
		/* multi search: field 0 begins the headword, field 1 is in the body */
		f0 = nw > 0 ? trimmed(env, (*env)->GetObjectArrayElement(env, words, 0)) : NULL;
		f1 = nw > 1 ? trimmed(env, (*env)->GetObjectArrayElement(env, words, 1)) : NULL;
		for (i = 0; ((f0 && *f0) || (f1 && *f1)) && i < sd_books[multi_book].count && nhits < limit; i++)
			if ((!f0 || !*f0 || match(&sd_books[multi_book], i, 0, f0))
			    && (!f1 || !*f1 || match(&sd_books[multi_book], i, 4, f1)))
				add_hit(multi_book, i);
	} else if (method == 5) {
		/* related words: each word of WordNet.getRelativeWords searched exactly, in its order */
		jclass wn = (*env)->FindClass(env, "com/drareza/ebdic/WordNet");
		jmethodID m = wn ? (*env)->GetStaticMethodID(env, wn, "getRelativeWords",
				"(ILjava/lang/String;)[Ljava/lang/String;") : NULL;
		jobjectArray rel = m ? (*env)->CallStaticObjectMethod(env, wn, m, 5, text) : NULL;
		int nr;

		(*env)->ExceptionClear(env);
		nr = rel ? (*env)->GetArrayLength(env, rel) : 0;
		nb = book_list(capture && jni_set[2] ? 2 : 0, books);
		for (j = 0; j < nr && nhits < limit && !stop_req; j++) {
			jstring s = (*env)->GetObjectArrayElement(env, rel, j);
			char *q = trimmed(env, s);

			for (bi = 0; q && *q && bi < nb; bi++)
				for (i = 0; i < sd_books[books[bi]].count && nhits < limit; i++)
					if (match(&sd_books[books[bi]], i, 2, q))
						add_hit(books[bi], i);
			free(q);
			(*env)->DeleteLocalRef(env, s);
		}
		(*env)->DeleteLocalRef(env, rel);
		(*env)->DeleteLocalRef(env, wn);
	} else {
		/* the text, then each keyword given */
		for (j = -1; j < nw; j++) {
			char *q = trimmed(env, j < 0 ? text : (*env)->GetObjectArrayElement(env, words, j));
			for (i = 0; q && *q && i < nq && strcmp(qs[i], q); i++)
				;
			if (q && *q && i == nq)
				qs[nq++] = q;
			else
				free(q);
		}
		if (nq)
			nb = book_list(capture && jni_set[2] ? 2 : 0, books);
		for (bi = 0; bi < nb; bi++)
			total += sd_books[books[bi]].count;
		for (bi = 0; bi < nb && nhits < limit && !stop_req; bi++) {
			sd_book *bk = &sd_books[books[bi]];
			int dic_hits = 0;

			for (i = 0; i < bk->count && nhits < limit && !stop_req; i++) {
				for (j = 0; j < nq; j++)
					if (match(bk, i, method, qs[j])) {
						add_hit(books[bi], i);
						dic_hits++;
						break;
					}
				if (method == 4 && (++scanned & 4095) == 0)
					progress(env, bk->name, (int)(100LL * scanned / total), dic_hits, from_server, nb, bi);
			}
			if (method == 4 && !stop_req)
				progress(env, bk->name, (int)(100LL * scanned / total), dic_hits, from_server, nb, bi + 1);
		}
	}
	for (j = 0; j < nq; j++)
		free(qs[j]);
	free(qs); free(f0); free(f1); free(books);

	if (stop_req) {
		nhits = 0;
		publish(env, cls);
		return jstr0(env, "<stop>");
	}
	if (nhits > 0) {        /* the first hit's entry */
		render(&out, hits[0].book, hits[0].page);
		end_page = hits[0].page + 1;
		end_offset = 0;
	}
	publish(env, cls);
	return done(env, &out);
}

JNIEXPORT void FN(StopSearchWord)(JNIEnv *env, jclass cls, jint flag)
{
	stop_req = 1;
}

JNIEXPORT jint FN(getStopStatus)(JNIEnv *env, jclass cls)
{
	return stop_req;
}

JNIEXPORT jobjectArray FN(getSearchList)(JNIEnv *env, jclass cls)
{
	return labels(env);
}

JNIEXPORT jintArray FN(getSearchListPage)(JNIEnv *env, jclass cls)
{
	jintArray a = (*env)->NewIntArray(env, nhits);
	int i;

	for (i = 0; i < nhits; i++)
		(*env)->SetIntArrayRegion(env, a, i, 1, &hits[i].page);
	return a;
}

JNIEXPORT jintArray FN(getSearchListOffset)(JNIEnv *env, jclass cls)
{
	return (*env)->NewIntArray(env, nhits);         /* offsets are all 0 */
}

JNIEXPORT jintArray FN(getSearchListIndex)(JNIEnv *env, jclass cls)
{
	jintArray a = (*env)->NewIntArray(env, nhits);
	int i;

	for (i = 0; i < nhits; i++)
		(*env)->SetIntArrayRegion(env, a, i, 1, &hits[i].book);
	return a;
}

JNIEXPORT jintArray FN(getEndPosition)(JNIEnv *env, jclass cls)
{
	jint v[2] = {end_page, end_offset};

	return ints(env, v, 2);
}

JNIEXPORT jint FN(getSearchMethod)(JNIEnv *env, jclass cls)
{
	return main_method;
}

/* {book, page, offset} of the keyword in the main selection, -1s when missing */
JNIEXPORT jintArray FN(getSearchWord)(JNIEnv *env, jclass cls, jstring keyword, jstring kanji, jint flag)
{
	char *k = trimmed(env, keyword);
	int *books = malloc((sd_nbooks + 1) * sizeof *books), nb = book_list(0, books), bi;
	jint v[3] = {-1, -1, -1};

	stop_req = 0;
	for (bi = 0; k && bi < nb && v[1] < 0 && !stop_req; bi++)
		if ((v[1] = sd_find(&sd_books[books[bi]], k)) >= 0) {
			v[0] = books[bi];
			v[2] = 0;
		}
	free(k);
	free(books);
	return ints(env, v, 3);
}

JNIEXPORT jintArray FN(getDictIndexes)(JNIEnv *env, jclass cls, jint book, jstring word, jstring key)
{
	char *w = utf8(env, word);
	jint v[2] = {-1, -1};

	if (w && valid(book) && (v[0] = sd_find(&sd_books[book], w)) >= 0)
		v[1] = 0;
	free(w);
	return ints(env, v, 2);
}

/* ---- positions and paragraphs (a paragraph is one entry) ---- */

JNIEXPORT jstring FN(goToEBPosition)(JNIEnv *env, jclass cls, jint page, jint offset, jint book,
		jint paragraphs, jint from_server, jint a, jstring keyword, jstring kanji, jint ignore_eng,
		jint b, jint capture)
{
	buf out = {0};
	int i, n;

	stop_req = 0;
	if (keyword && page < 0) {      /* look the keyword up instead of a position */
		char *k = trimmed(env, keyword);
		int *books = malloc((sd_nbooks + 1) * sizeof *books), nb, bi;

		if (valid(book)) {
			books[0] = book;
			nb = 1;
		} else {
			nb = book_list(capture && jni_set[2] ? 2 : 0, books);
		}
		for (bi = 0, page = -1; bi < nb && page < 0; bi++)
			if ((page = sd_find(&sd_books[books[bi]], k)) >= 0)
				book = books[bi];
		free(k);
		free(books);
	}
	if (!valid(book) || page < 0 || page >= sd_books[book].count)
		return jstr0(env, "");
	n = paragraphs > 0 ? paragraphs : para_count(book, from_server);
	for (i = page; i < page + n && i < sd_books[book].count && !stop_req; i++)
		render(&out, book, i);
	if (stop_req) {
		free(out.p);
		return jstr0(env, "<stop>");
	}
	end_page = i;
	end_offset = 0;
	set_static(env, cls, "m_gotoPosition_title", "Ljava/lang/String;", jstr0(env, sd_books[book].ent[page].word));
	return done(env, &out);
}

JNIEXPORT jint FN(canForwardPosition)(JNIEnv *env, jclass cls, jint page, jint offset, jint book, jint a, jint from_server)
{
	return valid(book) && page >= 0 && page < sd_books[book].count;
}

/* {page, offset, paragraphs} of the view before page: one entry for the capture window (a 1) */
JNIEXPORT jintArray FN(getBackwardPosition)(JNIEnv *env, jclass cls, jint page, jint offset, jint book, jint a, jint from_server)
{
	jint v[3] = {-1, -1, 0};
	int k;

	if (valid(book) && page > 0 && page <= sd_books[book].count) {
		k = a == 1 ? 1 : para_count(book, from_server);
		v[0] = page > k ? page - k : 0;
		v[1] = 0;
		v[2] = page - v[0];
	}
	return ints(env, v, 3);
}

/* ---- menus: a book's menu is its headword index ---- */

JNIEXPORT jstring FN(goToMenu)(JNIEnv *env, jclass cls, jint book, jint flag)
{
	buf out = {0};
	int i;

	stop_req = 0;
	nhits = 0;
	for (i = 0; valid(book) && i < sd_books[book].count; i++) {
		const char *w = sd_books[book].ent[i].word;

		add_hit(book, i);
		buf_str(&out, "<a href=\"");
		buf_int(&out, i);
		buf_str(&out, ":0:");
		buf_int(&out, book);
		buf_str(&out, "\">");
		buf_esc(&out, w, strlen(w));
		buf_str(&out, "</a><br>");
	}
	if (valid(book)) {
		end_page = end_offset = 0;
		set_static(env, cls, "m_gotoPosition_title", "Ljava/lang/String;", jstr0(env, sd_books[book].name));
	}
	publish(env, cls);
	return done(env, &out);
}

JNIEXPORT jstring FN(goToImageMenu)(JNIEnv *env, jclass cls, jint book, jint flag)
{
	nhits = 0;
	return jstr0(env, "");
}

JNIEXPORT jstring FN(getMenuLocation)(JNIEnv *env, jclass cls, jint book)
{
	char t[32] = "";

	if (valid(book))
		snprintf(t, sizeof t, "0:0:%d", book);
	return jstr0(env, t);
}

JNIEXPORT jstring FN(getImageMenuLocation)(JNIEnv *env, jclass cls, jint book)
{
	return jstr0(env, "");
}

JNIEXPORT jboolean FN(haveMenu)(JNIEnv *env, jclass cls, jint book)
{
	return valid(book);
}

JNIEXPORT jboolean FN(haveImageMenu)(JNIEnv *env, jclass cls, jint book)
{
	return JNI_FALSE;
}

/* ---- multi search: one form per book, fields headword and text ---- */

static jobject static_list(JNIEnv *env, jclass cls, const char *name)
{
	jfieldID f = (*env)->GetStaticFieldID(env, cls, name, "Ljava/util/List;");
	jobject l;

	if (!f) {
		(*env)->ExceptionClear(env);
		f = (*env)->GetStaticFieldID(env, cls, name, "Ljava/util/ArrayList;");
	}
	if (!f) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	l = (*env)->GetStaticObjectField(env, cls, f);
	if (!l) {
		jclass al = (*env)->FindClass(env, "java/util/ArrayList");
		l = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
		(*env)->SetStaticObjectField(env, cls, f, l);
	}
	return l;
}

static void list_add(JNIEnv *env, jobject l, jobject v)
{
	jclass lc = (*env)->FindClass(env, "java/util/List");

	(*env)->CallBooleanMethod(env, l, (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z"), v);
}

JNIEXPORT jboolean FN(haveMultiSearch)(JNIEnv *env, jclass cls, jint book)
{
	return valid(book);
}

JNIEXPORT void FN(getMultiSearchInfo)(JNIEnv *env, jclass cls, jint book)
{
	static const char *labels_[2] = {"Headword", "Text"};
	jobject titles = static_list(env, cls, "multi_search_list");
	jobject forms = static_list(env, cls, "multi_search_entry_lists");
	jclass al = (*env)->FindClass(env, "java/util/ArrayList");
	jclass ec = (*env)->FindClass(env, "com/drareza/ebdic/MultiSearchEntry");
	jobject fields;
	int i;

	if (!valid(book) || !titles || !forms || !ec) {
		(*env)->ExceptionClear(env);
		return;
	}
	list_add(env, titles, jstr0(env, sd_books[book].name));
	fields = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
	for (i = 0; i < 2; i++) {
		jobject e = (*env)->NewObject(env, ec, (*env)->GetMethodID(env, ec, "<init>", "()V"));

		(*env)->SetObjectField(env, e, (*env)->GetFieldID(env, ec, "label", "Ljava/lang/String;"), jstr0(env, labels_[i]));
		(*env)->SetIntField(env, e, (*env)->GetFieldID(env, ec, "book_index", "I"), book);
		list_add(env, fields, e);
	}
	list_add(env, forms, fields);
}

JNIEXPORT void FN(getAndParseMultiSearchCandidates)(JNIEnv *env, jclass cls, jint page, jint offset, jint book, jint from_server)
{
	jobject l = static_list(env, cls, "multi_search_entry_candidates");

	if (l)          /* StarDict fields have no candidates */
		(*env)->CallVoidMethod(env, l, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "clear", "()V"));
}

/* ---- dictionary list and information ---- */

JNIEXPORT jobjectArray FN(getDicNameList)(JNIEnv *env, jclass cls)
{
	jobjectArray a = (*env)->NewObjectArray(env, sd_nbooks, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < sd_nbooks; i++)
		(*env)->SetObjectArrayElement(env, a, i, jstr0(env, sd_books[i].name));
	return a;
}

JNIEXPORT jobjectArray FN(getDicInfoList)(JNIEnv *env, jclass cls)
{
	jclass dc = (*env)->FindClass(env, "com/drareza/ebdic/EBDic$DicInfo");
	jobjectArray a;
	int i;

	if (!dc)
		return NULL;
	a = (*env)->NewObjectArray(env, sd_nbooks, dc, NULL);
	for (i = 0; i < sd_nbooks; i++) {
		jobject d = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "()V"));

		(*env)->SetIntField(env, d, (*env)->GetFieldID(env, dc, "type", "I"), 1);      /* StarDict */
		(*env)->SetIntField(env, d, (*env)->GetFieldID(env, dc, "id", "I"), sd_books[i].id);
		(*env)->SetObjectField(env, d, (*env)->GetFieldID(env, dc, "name", "Ljava/lang/String;"),
				       jstr0(env, sd_books[i].name));
		(*env)->SetObjectArrayElement(env, a, i, d);
		(*env)->DeleteLocalRef(env, d);
	}
	return a;
}

/* "methods|path|name|file" */
JNIEXPORT jstring FN(getDicInfo)(JNIEnv *env, jclass cls, jint book)
{
	buf b = {0};
	char t[16];

	if (valid(book)) {
		snprintf(t, sizeof t, "%x|", METHOD_MASK);
		buf_str(&b, t);
		buf_str(&b, sd_books[book].dir);
		buf_str(&b, "|");
		buf_str(&b, sd_books[book].name);
		buf_str(&b, "|");
		buf_str(&b, sd_books[book].file);
	}
	return done(env, &b);
}

JNIEXPORT jstring FN(getDicName)(JNIEnv *env, jclass cls, jint book)
{
	return jstr0(env, valid(book) ? sd_books[book].name : "");
}

JNIEXPORT jstring FN(getDicDirectoryName)(JNIEnv *env, jclass cls, jint book)
{
	return jstr0(env, valid(book) ? sd_books[book].base : "");
}

/* ---- settings ---- */

JNIEXPORT void FN(JniSetting)(JNIEnv *env, jclass cls, jint key, jint value)
{
	if (key >= 0 && key < 8)
		jni_set[key] = value;
}

JNIEXPORT void FN(setSearchDics)(JNIEnv *env, jclass cls, jint book, jint slot)
{
	if (slot >= 0 && slot < 3)
		slots[slot].book = book;
}

JNIEXPORT void FN(setSelectedDicsName)(JNIEnv *env, jclass cls, jbooleanArray sels, jintArray index, jint slot)
{
	struct slot *s = &slots[slot];
	jsize n = (*env)->GetArrayLength(env, index), i;
	jboolean *sl = (*env)->GetBooleanArrayElements(env, sels, NULL);
	jint *ix = (*env)->GetIntArrayElements(env, index, NULL);

	s->order = realloc(s->order, (n + 1) * sizeof *s->order);
	for (s->n = 0, i = 0; i < n; i++)
		if (sl[i])
			s->order[s->n++] = ix[i];
	(*env)->ReleaseBooleanArrayElements(env, sels, sl, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, index, ix, JNI_ABORT);
}

/* per-book paragraph counts; the Chinese-convert flags have no use here */
JNIEXPORT void FN(setDicsParagrahSize)(JNIEnv *env, jclass cls, jintArray sizes, jintArray chinese)
{
	n_para = (*env)->GetArrayLength(env, sizes);
	para_sizes = realloc(para_sizes, (n_para + 1) * sizeof *para_sizes);
	(*env)->GetIntArrayRegion(env, sizes, 0, n_para, para_sizes);
}

JNIEXPORT void FN(setCaptureSearchMethod)(JNIEnv *env, jclass cls, jint method)
{
	capture_method = method;
}

JNIEXPORT void FN(setCaptureSearchListSize)(JNIEnv *env, jclass cls, jint list, jint auto_list)
{
	cap_list = list;
	cap_auto = auto_list;
}

/* the widget font size only sizes gaiji glyphs, which StarDict books have none of */
JNIEXPORT void FN(setAppWidgetFontSize)(JNIEnv *env, jclass cls, jint size, jint changed)
{
}

/* ---- lifetime ---- */

JNIEXPORT jint FN(getEBRef)(JNIEnv *env, jclass cls)
{
	return ref_count;
}

JNIEXPORT void FN(closeEB)(JNIEnv *env, jclass cls)
{
	if (ref_count > 0 && --ref_count == 0) {
		sd_close_all();
		nhits = 0;
	}
}

/* ---- gaiji: StarDict books have no gaiji; buildMap only reads the .MAP file ---- */

JNIEXPORT void FN(generateListFont)(JNIEnv *env, jclass cls, jint narrow, jint code, jint book, jint mode, jstring tag)
{
}

JNIEXPORT jint FN(buildMap)(JNIEnv *env, jclass cls, jstring map_file, jstring dic_name, jobject task, jint total)
{
	char *path = utf8(env, map_file), *line = NULL;
	size_t cap = 0;
	FILE *f = path ? fopen(path, "r") : NULL;
	jmethodID m = NULL;
	int n = 0;

	free(path);
	if (!f)
		return -1;
	if (task && !(m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), "updateProgress", "(Ljava/lang/String;I)V")))
		(*env)->ExceptionClear(env);
	while (!map_stop && getline(&line, &cap, f) > 0)
		if (++n % 100 == 0 && m)
			(*env)->CallVoidMethod(env, task, m, dic_name, n);
	if (m)
		(*env)->CallVoidMethod(env, task, m, dic_name, n);
	free(line);
	fclose(f);
	return map_stop ? -1 : n;
}

JNIEXPORT void FN(startBuildMap)(JNIEnv *env, jclass cls)
{
	map_stop = 0;
}

JNIEXPORT void FN(stopBuildMap)(JNIEnv *env, jclass cls)
{
	map_stop = 1;
}

JNIEXPORT void FN(openDBMap)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void FN(closeDBMap)(JNIEnv *env, jclass cls)
{
}

/* ---- sound and resources: none in StarDict books ---- */

JNIEXPORT jint FN(generateSoundFile)(JNIEnv *env, jclass cls, jint p1, jint o1, jint p2, jint o2, jint book, jstring name, jint type)
{
	return -1;
}

JNIEXPORT void FN(generateMddRes)(JNIEnv *env, jclass cls, jint book, jstring key, jstring target, jstring res_dir, jint a, jint b)
{
}

JNIEXPORT jboolean FN(generateMddSound)(JNIEnv *env, jclass cls, jobject context, jstring word, jstring mdd)
{
	return JNI_FALSE;
}

JNIEXPORT jstring FN(getMddSoundFileName)(JNIEnv *env, jclass cls)
{
	return jstr0(env, "");
}

JNIEXPORT jboolean FN(generateEpwingSound)(JNIEnv *env, jclass cls, jstring kana, jstring kanji, jint flag,
		jstring dic_dir, jobjectArray kanjis, jobject alternate_db)
{
	return JNI_FALSE;
}

JNIEXPORT jstring FN(getEpwingSoundFileName)(JNIEnv *env, jclass cls)
{
	return jstr0(env, "");
}

/* ---- spell MDX (not read: WordNet or Hunspell is used) and text conversion ---- */

JNIEXPORT jint FN(initSpellDictMDD)(JNIEnv *env, jclass cls, jstring path)
{
	return 0;
}

JNIEXPORT jstring FN(getSpellDictMDD)(JNIEnv *env, jclass cls, jstring word)
{
	return jstr0(env, "");
}

JNIEXPORT void FN(closeSpellDictMDD)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring FN(convertChinese)(JNIEnv *env, jclass cls, jstring word, jint mode)
{
	return word;
}

/* no tnw dictionary among StarDict books: the HTML is unchanged (JNI writes "_" in a name as "_1") */
JNIEXPORT jstring FN(tnw_1dic_1replace_1phonetic)(JNIEnv *env, jclass cls, jint book, jstring html, jstring word)
{
	return html;
}
