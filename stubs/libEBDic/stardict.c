/*
 * Stand-in for the app's native dictionary engine libEBDic (not part of this project):
 * the StarDict reader. It opens the books of the dictionary folder (NAME.ifo, NAME.idx with
 * 32-bit big-endian offsets, plain NAME.dict) and gives their headwords and bodies. It does not
 * read EPWING or MDict books, compressed .dict.dz files, .syn files or 64-bit .idx files.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#include "ebdic.h"

sd_book *sd_books;
int sd_nbooks;

static char *map_file(const char *path, size_t *len)
{
	struct stat st;
	char *p;
	int fd = open(path, O_RDONLY);

	if (fd < 0)
		return NULL;
	if (fstat(fd, &st) < 0 || st.st_size == 0) {
		close(fd);
		return NULL;
	}
	p = mmap(NULL, st.st_size, PROT_READ, MAP_PRIVATE, fd, 0);
	close(fd);
	if (p == MAP_FAILED)
		return NULL;
	*len = st.st_size;
	return p;
}

static uint32_t be32(const char *p)
{
	const unsigned char *u = (const unsigned char *)p;
	return (uint32_t)u[0] << 24 | u[1] << 16 | u[2] << 8 | u[3];
}

static char *ifo_value(const char *ifo, const char *key)
{
	size_t k = strlen(key);
	const char *p = ifo, *e;

	for (; p && *p; p = strchr(p, '\n'), p = p ? p + 1 : NULL) {
		if (strncmp(p, key, k) == 0 && p[k] == '=') {
			p += k + 1;
			e = p + strcspn(p, "\r\n");
			return strndup(p, e - p);
		}
	}
	return NULL;
}

static void open_book(const char *dir, const char *ifo_name)
{
	char path[4096], *ifo;
	size_t base_len = strlen(ifo_name) - 4, ifo_len;
	FILE *f;
	sd_book b = {0};
	const char *p, *end;
	int n = 0, cap = 0, i;

	snprintf(path, sizeof path, "%s/%s", dir, ifo_name);
	if (!(f = fopen(path, "r")))
		return;
	ifo = calloc(1, 65536);
	ifo_len = fread(ifo, 1, 65535, f);
	fclose(f);
	ifo[ifo_len] = 0;
	b.name = ifo_value(ifo, "bookname");
	b.types = ifo_value(ifo, "sametypesequence");
	free(ifo);
	if (!b.types)
		b.types = strdup("");
	b.base = strndup(ifo_name, base_len);
	snprintf(path, sizeof path, "%s/%s.idx", dir, b.base);
	b.idx = map_file(path, &b.idx_len);
	snprintf(path, sizeof path, "%s/%s.dict", dir, b.base);
	b.dict = map_file(path, &b.dict_len);
	if (!b.name || !b.idx || !b.dict) {
		if (b.idx)
			munmap(b.idx, b.idx_len);
		if (b.dict)
			munmap(b.dict, b.dict_len);
		free(b.name); free(b.types); free(b.base);
		return;
	}
	/* idx records: headword, NUL, offset, size */
	for (p = b.idx, end = b.idx + b.idx_len; p < end;) {
		size_t len = strnlen(p, end - p);
		if (p + len + 9 > end)
			break;
		if (n == cap)
			b.ent = realloc(b.ent, (cap = cap ? cap * 2 : 64) * sizeof *b.ent);
		b.ent[n].word = p;
		b.ent[n].off = be32(p + len + 1);
		b.ent[n].size = be32(p + len + 5);
		n++;
		p += len + 9;
	}
	b.count = n;
	b.dir = strdup(dir);
	b.file = strdup(ifo_name);
	for (i = 0; i < sd_nbooks; i++)
		if (strcmp(sd_books[i].name, b.name) == 0)
			b.id++;
	sd_books = realloc(sd_books, (sd_nbooks + 1) * sizeof *sd_books);
	sd_books[sd_nbooks++] = b;
}

static void scan(const char *dir, const char *skip, int depth)
{
	struct dirent **list;
	char path[4096];
	int n, i;

	if (depth > 3 || (skip && strcmp(dir, skip) == 0))
		return;
	n = scandir(dir, &list, NULL, alphasort);
	for (i = 0; i < n; i++) {
		const char *nm = list[i]->d_name;
		size_t l = strlen(nm);
		struct stat st;

		snprintf(path, sizeof path, "%s/%s", dir, nm);
		if (nm[0] != '.' && stat(path, &st) == 0) {
			if (S_ISDIR(st.st_mode))
				scan(path, skip, depth + 1);
			else if (l > 4 && strcmp(nm + l - 4, ".ifo") == 0)
				open_book(dir, nm);
		}
		free(list[i]);
	}
	if (n >= 0)
		free(list);
}

int sd_open_dir(const char *dir, const char *skip)
{
	sd_close_all();
	scan(dir, skip, 0);
	return sd_nbooks;
}

void sd_close_all(void)
{
	int i;

	for (i = 0; i < sd_nbooks; i++) {
		sd_book *b = &sd_books[i];
		munmap(b->idx, b->idx_len);
		munmap(b->dict, b->dict_len);
		free(b->ent); free(b->name); free(b->dir); free(b->file);
		free(b->base); free(b->types);
	}
	free(sd_books);
	sd_books = NULL;
	sd_nbooks = 0;
}

const char *sd_body(const sd_book *b, int i, size_t *len, char *type)
{
	const sd_entry *e = &b->ent[i];
	const char *p;
	size_t n;

	if (e->off > b->dict_len || e->size > b->dict_len - e->off) {
		*len = 0;
		*type = 'm';
		return "";
	}
	p = b->dict + e->off;
	n = e->size;
	if (b->types[0]) {
		*type = b->types[0];
		if (b->types[1])        /* several fields: the first one */
			n = strnlen(p, n);
	} else if (n > 0) {     /* each field starts with its type letter */
		*type = *p++;
		n--;
		n = (*type >= 'a' && *type <= 'z') ? strnlen(p, n) : 0;
	} else {
		*type = 'm';
	}
	*len = n;
	return p;
}

int sd_find(const sd_book *b, const char *word)
{
	int i;

	for (i = 0; i < b->count; i++)
		if (ci_eq(b->ent[i].word, word))
			return i;
	return -1;
}

static int lc(int c)
{
	return (c >= 'A' && c <= 'Z') ? c + 32 : c;
}

int ci_prefix(const char *s, const char *p)
{
	for (; *p; s++, p++)
		if (lc((unsigned char)*s) != lc((unsigned char)*p))
			return 0;
	return 1;
}

int ci_suffix(const char *s, const char *p)
{
	size_t ls = strlen(s), lp = strlen(p);

	return ls >= lp && strcasecmp(s + ls - lp, p) == 0;
}

int ci_eq(const char *a, const char *b)
{
	return strcasecmp(a, b) == 0;
}

int ci_mem(const char *s, size_t n, const char *p)
{
	size_t lp = strlen(p), i, j;

	for (i = 0; lp && i + lp <= n; i++) {
		for (j = 0; j < lp && lc((unsigned char)s[i + j]) == lc((unsigned char)p[j]); j++)
			;
		if (j == lp)
			return 1;
	}
	return 0;
}

void buf_add(buf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

void buf_str(buf *b, const char *s)
{
	buf_add(b, s, strlen(s));
}

void buf_esc(buf *b, const char *s, size_t n)
{
	size_t i;

	for (i = 0; i < n; i++) {
		switch (s[i]) {
		case '&': buf_str(b, "&amp;"); break;
		case '<': buf_str(b, "&lt;"); break;
		case '>': buf_str(b, "&gt;"); break;
		case '\n': buf_str(b, "<br>"); break;
		default: buf_add(b, s + i, 1);
		}
	}
}

void buf_int(buf *b, int v)
{
	char t[16];

	buf_add(b, t, snprintf(t, sizeof t, "%d", v));
}
