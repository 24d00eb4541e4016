/*
 * Stand-in for the app's native dictionary engine libEBDic (not part of this project).
 * Shared declarations of the StarDict reader (stardict.c) used by the JNI side (jni_eb.c).
 * It reads StarDict books only (.ifo/.idx/.dict, 32-bit offsets, no .dict.dz); no EPWING,
 * MDict, gaiji, images or sound.
 */
#ifndef EBDIC_H
#define EBDIC_H

#include <stddef.h>
#include <stdint.h>

typedef struct {
	const char *word;       /* UTF-8 headword, NUL-terminated, inside the mapped .idx */
	uint32_t off, size;     /* span in the .dict */
} sd_entry;

typedef struct {
	char *name;             /* bookname= of the .ifo */
	char *dir;              /* folder of the book */
	char *file;             /* NAME.ifo */
	char *base;             /* NAME */
	char *types;            /* sametypesequence=, or "" */
	char *idx, *dict;       /* mapped files */
	size_t idx_len, dict_len;
	sd_entry *ent;
	int count;
	int id;                 /* 0, 1, ... among books of the same name */
} sd_book;

extern sd_book *sd_books;
extern int sd_nbooks;

int sd_open_dir(const char *dir, const char *skip);
void sd_close_all(void);
/* Body of entry i: text pointer, length and its type letter ('m', 'h', ...). */
const char *sd_body(const sd_book *b, int i, size_t *len, char *type);
/* Entry whose headword equals word (ASCII case ignored), or -1. */
int sd_find(const sd_book *b, const char *word);

/* ASCII-case-insensitive matching on UTF-8 text */
int ci_prefix(const char *s, const char *p);
int ci_suffix(const char *s, const char *p);
int ci_eq(const char *a, const char *b);
int ci_mem(const char *s, size_t n, const char *p);

/* growing text buffer */
typedef struct { char *p; size_t n, cap; } buf;
void buf_add(buf *b, const char *s, size_t n);
void buf_str(buf *b, const char *s);
void buf_esc(buf *b, const char *s, size_t n);  /* HTML-escaped */
void buf_int(buf *b, int v);

#endif
