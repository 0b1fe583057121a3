-- Run on every connect (INIT in the JDBC URL): creates and fills the tables only once.
CREATE TABLE IF NOT EXISTS DEPT (
  DEPT_ID NUMBER(4) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(30) NOT NULL,
  LOC VARCHAR2(30)
) AS SELECT * FROM (VALUES
  (10, 'Accounting', 'New York'),
  (20, 'Research', 'Dallas'),
  (30, 'Sales', 'Chicago'));

CREATE TABLE IF NOT EXISTS EMP (
  EMP_ID NUMBER(6) NOT NULL PRIMARY KEY,
  NAME VARCHAR2(30) NOT NULL,
  SALARY NUMBER(8,2),
  DEPT_ID NUMBER(4) REFERENCES DEPT (DEPT_ID)
) AS SELECT * FROM (VALUES
  (1, 'King', 5000, 10),
  (2, 'Clark', 2450, 10),
  (3, 'Jones', 2975, 20),
  (4, 'Scott', 3000, 20),
  (5, 'Allen', 1600, 30));

CREATE SEQUENCE IF NOT EXISTS SAMPLE_SEQ START WITH 100;
