# Settings for a checkout: from the project folder, . conf/env.sh
export IMHOME="$PWD"
export CONF="$IMHOME/conf" IFACE_VAR="$IMHOME/conf" PRIOR_VAR="$IMHOME/conf"
export PRIOR_ORDER_CFG="$CONF/priorretrieve.cfg" PRIOR_HOME="$IMHOME/prior"
export LOG_FACILITY=local0 STUDYTBL=STUDYTBL ACCESSTBL=ACCESSTBL DEVSERVTBL=DEVSERVTBL
export TMP="$IMHOME/run/tmp" STATE="$IMHOME/run/state"
# mount points, fastest first; a study is the folder <mount>/<study uid>
export DATA="$IMHOME/run/data0:$IMHOME/run/data1"
export PROCESSED="$IMHOME/run/proc0:$IMHOME/run/proc1"
export CACHE="$IMHOME/run/cache0:$IMHOME/run/cache1"
export DB_URL="jdbc:h2:$IMHOME/run/db/im;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM '$IMHOME/db/schema.sql'"
mkdir -p "$TMP" "$STATE" $(echo "$DATA:$PROCESSED:$CACHE" | tr : ' ')
