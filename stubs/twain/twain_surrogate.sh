#!/bin/sh
# TWAIN surrogate stand-in: a plain replacement for the surrogate process and its sources. It
# refuses every licence, since no key exists: the licence line, its signature and every line that
# is not one of the commands below are answered at once with "ERR;5;<message>" and an empty line.
# "99", the exit command, ends it. Empty lines are not commands and get no answer. It takes the
# trace argument of the real surrogate and ignores it. Each answer ends with an empty line:
#   1                  a line per source, "handle;0;name"
#   2 <handle> <dir>   selects the source (answer: the empty line); its pages go into dir
#   10 <cap>           the current value; 11 <cap> the range "R;min;default;max;step"
#   20|21 <cap> <val>  stores the value; 22 x y w h stores the frame, in the units of cap 258
#   50|51 <ui>         scans: writes the pages as BMP files into dir, a line with each path;
#                      with ui 1 the native UI is open for 2 seconds first, as a person takes time
# TWAIN_SOURCES lists the sources, "handle:kind:name" split by ",", kind "flatbed" or "duplex"
# (a flatbed and a duplex feeder); the feeder holds TWAIN_SHEETS sheets, 3 unless set.
SOURCES=${TWAIN_SOURCES:-101:flatbed:Flatbed A,102:duplex:Flatbed and duplex feeder B}
SHEETS=${TWAIN_SHEETS:-3}
src= kind= dir= n=0
set -f

# get <cap> <default>: the stored value of the selected source
get() { eval "echo \${v_${src}_$1:-$2}"; }

# value <cap>: the current value of a capability, or an ERR line
value() {
	case $1 in
	4098) [ "$kind" = duplex ] && get 4098 0 || echo 'ERR;6;capability not supported' ;;
	4114) [ "$kind" = duplex ] && echo 1 || echo 0 ;;
	4115) get 4115 0 ;;
	4376) get 4376 300 ;;
	257) get 257 2 ;;
	4353|4355|258) get "$1" 0 ;;
	*) echo 'ERR;6;capability not supported' ;;
	esac
}

# store <cap> <value>: keeps a value the source can take
store() {
	case $1:$2 in
	4098:[01]|4115:[01]) [ "$kind" = duplex ] || { echo 'ERR;6;capability not supported'; return; } ;;
	4103:[01]|1:*[0-9]|257:[012]) ;;
	4376:*[0-9]) [ "$2" -ge 50 ] && [ "$2" -le 1200 ] || { echo 'ERR;7;bad value'; return; } ;;
	4353:*[0-9]|4355:*[0-9]) [ "$2" -ge -1000 ] && [ "$2" -le 1000 ] || { echo 'ERR;7;bad value'; return; } ;;
	*) echo 'ERR;7;bad value'; return ;;
	esac
	eval "v_${src}_$1=\$2"
	echo OK
}

# page <path>: writes one white page computed from the settings, its size from the frame or the
# whole bed of 8.5 x 11 inches, its depth from the pixel type, the resolution in the header
page() {
	size=$(LC_ALL=C awk -v f="$1" -v u="$(get 258 0)" -v r="$(get 4376 300)" -v t="$(get 257 2)" \
		-v w="$(get fw 0)" -v h="$(get fh 0)" '
	function le(v, k) { for (; k > 0; k--) { printf "%c", v % 256 > f; v = int(v / 256) } }
	BEGIN {
		s = u == 0 ? r : u == 1 ? r / 2.54 : 1
		w = int(w * s + 0.5); h = int(h * s + 0.5)
		if (w < 1 || h < 1) { w = int(8.5 * r + 0.5); h = 11 * r }
		b = t == 0 ? 1 : t == 1 ? 8 : 24; c = b == 24 ? 0 : 2 ^ b
		row = int((w * b + 31) / 32) * 4; off = 54 + 4 * c; m = int(r * 10000 / 254 + 0.5)
		printf "BM" > f; le(off + row * h, 4); le(0, 4); le(off, 4); le(40, 4); le(w, 4); le(h, 4)
		le(1, 2); le(b, 2); le(0, 4); le(row * h, 4); le(m, 4); le(m, 4); le(c, 4); le(0, 4)
		for (i = 0; i < c; i++) { g = b == 1 ? 255 * i : i; printf "%c%c%c%c", g, g, g, 0 > f }
		print row * h
	}')
	head -c "$size" /dev/zero | tr '\0' '\377' >>"$1"
	echo "$1"
}

# scan: a page on the flatbed; on the feeder a page per sheet side, at most the page count
scan() {
	pages=1
	if [ "$(get 4098 0)" = 1 ]; then
		pages=$((SHEETS * ($(get 4115 0) + 1)))
		count=$(get 1 -1)
		[ "$count" -gt 0 ] && [ "$count" -lt "$pages" ] && pages=$count
	fi
	while [ "$pages" -gt 0 ]; do
		n=$((n + 1)) pages=$((pages - 1))
		page "$dir/twain_${src}_$n.bmp"
	done
}

while IFS= read -r line; do
	set -- $line
	case $1:$# in
	99:1) exit 0 ;;
	:0) continue ;;
	1:1) IFS=,
		for s in $SOURCES; do printf '%s;0;%s\n' "${s%%:*}" "${s#*:*:}"; done
		unset IFS ;;
	2:[3-9]|2:[1-9][0-9]) src=$2 kind= dir=${line#* }; dir=${dir#* }
		IFS=,
		for s in $SOURCES; do case $s in "$src":*) kind=${s#*:}; kind=${kind%%:*} ;; esac; done
		unset IFS ;;
	10:2|11:2|20:3|21:3|22:5|50:2|51:2)
		if [ -z "$kind" ]; then
			echo "ERR;8;Can't open source $src"
		else
			case $1:$2 in
			10:*) value "$2" ;;
			11:4376) echo 'R;50;300;1200;1' ;;
			11:4353|11:4355) echo 'R;-1000;0;1000;1' ;;
			11:*) echo 'ERR;6;capability not supported' ;;
			2[01]:*) store "$2" "$3" ;;
			22:*) eval "v_${src}_fw=\$4 v_${src}_fh=\$5"; echo OK ;;
			*) [ "$2" = 1 ] && sleep 2; scan ;;
			esac
		fi ;;
	*) echo 'ERR;5;licence refused: no key exists' ;;
	esac
	echo
done
