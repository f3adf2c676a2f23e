#!/bin/sh
# TWAIN surrogate stand-in. It refuses every licence, since no key exists: the licence line,
# and every command after it, is answered "ERR;5;<message>" followed by an empty line.
# "99", the exit command, ends it. Empty lines are not commands and get no answer. It takes
# the trace argument of the real surrogate and ignores it.
while IFS= read -r line; do
	case "$line" in
	99) exit 0 ;;
	'') ;;
	*) printf 'ERR;5;licence refused: no key exists\n\n' ;;
	esac
done
