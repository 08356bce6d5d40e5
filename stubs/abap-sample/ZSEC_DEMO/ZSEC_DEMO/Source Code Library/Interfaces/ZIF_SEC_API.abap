INTERFACE zif_sec_api PUBLIC.
  METHODS read_customer
    IMPORTING iv_id TYPE s_customer
    RETURNING VALUE(rs_customer) TYPE scustom.
ENDINTERFACE.
