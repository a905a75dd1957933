# 插入一行(QM_UPDATEALLOW=1 时才执行)
-- INSERT INTO qm_demo (NAME, CITY, AGE) VALUES (::NAME::, ::CITY::, ::AGE::);
