FUNCTION-POOL zsec_fg.
* Global data of function group ZSEC_FG.
TYPES ty_carriers TYPE STANDARD TABLE OF scarr WITH EMPTY KEY.
CONSTANTS gc_db_pwd TYPE string VALUE 'S3cret!'.
