# 修改年龄(QM_UPDATEALLOW=1 时才执行)
-- UPDATE qm_demo SET AGE = ::AGE:: WHERE NAME = ::NAME::;
