REPORT zsec_report.
* Reads flights for a carrier and runs a housekeeping command.
PARAMETERS p_carr TYPE s_carr_id.
PARAMETERS p_cond TYPE string.
DATA lt_flights TYPE STANDARD TABLE OF sflight.
DATA lv_password TYPE string VALUE 'Welcome1'.
DATA lv_cmd TYPE c LENGTH 255.

START-OF-SELECTION.
  SELECT * FROM sflight INTO TABLE lt_flights
    WHERE (p_cond).
  lv_cmd = 'rm -f /tmp/flights.csv'.
  CALL 'SYSTEM' ID 'COMMAND' FIELD lv_cmd.
  BREAK-POINT.
  WRITE: / lines( lt_flights ).
