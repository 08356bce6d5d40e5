REPORT zsec_native.
* Counts bookings with native SQL and builds a routine at run time.
DATA lv_count TYPE i.
DATA lt_code TYPE STANDARD TABLE OF string.
DATA lv_prog TYPE string.

AUTHORITY-CHECK OBJECT 'S_CARRID' ID 'ACTVT' FIELD '03'.
EXEC SQL.
  SELECT COUNT(*)
    INTO :lv_count
    FROM sbook
ENDEXEC.
APPEND 'FORM run. WRITE / 1. ENDFORM.' TO lt_code.
GENERATE SUBROUTINE POOL lt_code NAME lv_prog.
WRITE: / lv_count.
