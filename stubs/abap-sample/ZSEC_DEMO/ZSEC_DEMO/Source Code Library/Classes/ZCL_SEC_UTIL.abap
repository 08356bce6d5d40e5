CLASS zcl_sec_util DEFINITION PUBLIC FINAL CREATE PUBLIC.
  PUBLIC SECTION.
    INTERFACES zif_sec_api.
ENDCLASS.

CLASS zcl_sec_util IMPLEMENTATION.
  METHOD zif_sec_api~read_customer.
    DATA lv_where TYPE string.
    lv_where = |id = '{ iv_id }'|.
    SELECT SINGLE * FROM scustom INTO rs_customer
      WHERE (lv_where).
  ENDMETHOD.
ENDCLASS.
