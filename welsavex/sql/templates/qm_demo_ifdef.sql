# 取某城市的前 3 行：QM_DATABASETYPE=mysql 用 LIMIT，否则(oracle)用 ROWNUM
#ifdef mysql
-- SELECT NAME, AGE FROM qm_demo WHERE CITY = '##CITY##' ORDER BY ID LIMIT 3;
#else
-- SELECT NAME, AGE FROM (SELECT NAME, AGE FROM qm_demo WHERE CITY = '##CITY##' ORDER BY ID) WHERE ROWNUM <= 3;
#endif
