# 按姓名删除(QM_UPDATEALLOW=1 时才执行)
-- DELETE FROM qm_demo WHERE NAME = ::NAME::;
