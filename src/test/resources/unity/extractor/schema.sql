CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL);
CREATE TABLE emp (id INT, name VARCHAR(40), salary DECIMAL(10,2), dept_id INT,
    CONSTRAINT pk_emp PRIMARY KEY (id),
    CONSTRAINT fk_emp_dept FOREIGN KEY (dept_id) REFERENCES dept (id));
