-- QM 示例库的表和数据(MariaDB/MySQL)
-- mariadb qmdemo < sql/schema-mysql.sql

-- 示例数据表：模板 qm_demo_*.sql 查询和修改它
CREATE TABLE qm_demo (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(64) NOT NULL,
  CITY VARCHAR(64) NOT NULL,
  AGE INT
);

-- 用户权限表：QM_CERT_TEMPLATE(qm_user_check.sql)查询它，USER_STATUS=1 的用户才能访问
CREATE TABLE qm_user (
  USER_NAME VARCHAR(64) PRIMARY KEY,
  USER_STATUS VARCHAR(8) NOT NULL
);

INSERT INTO qm_demo (NAME, CITY, AGE) VALUES
  ('alice', 'Beijing', 31), ('bob', 'Beijing', 25), ('carol', 'Beijing', 42),
  ('dave', 'Beijing', 19), ('erin', 'Beijing', 36), ('frank', 'Beijing', 28),
  ('grace', 'Beijing', 53), ('heidi', 'Beijing', 22), ('ivan', 'Beijing', 47),
  ('judy', 'Beijing', 33), ('mike', 'Beijing', 29), ('nina', 'Beijing', 40),
  ('oscar', 'Shanghai', 27), ('peggy', 'Shanghai', 35);

INSERT INTO qm_user (USER_NAME, USER_STATUS) VALUES ('alice', '1'), ('mallory', '0');
