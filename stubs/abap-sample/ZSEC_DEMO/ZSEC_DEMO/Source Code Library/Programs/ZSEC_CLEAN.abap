REPORT zsec_clean.
* A clean report: checks the authorization before it reads.
DATA lt_carriers TYPE STANDARD TABLE OF scarr.

AUTHORITY-CHECK OBJECT 'S_CARRID' ID 'ACTVT' FIELD '03'.
IF sy-subrc = 0.
  SELECT * FROM scarr INTO TABLE lt_carriers.
ENDIF.
WRITE: / lines( lt_carriers ).
