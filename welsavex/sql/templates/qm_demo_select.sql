# 按城市查询 qm_demo：CITY 必选；NAME、MIN_AGE 可选，请求中没有时那一行去掉
-- SELECT ID, NAME, CITY, AGE FROM qm_demo
   WHERE CITY = '##CITY##'
   AND NAME = $$NAME$$
   AND AGE >= ::MIN_AGE:: /* MIN_AGE */
   ORDER BY ID;
