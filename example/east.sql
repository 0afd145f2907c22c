-- The EAST example database: customers and the stock of the east store.
DROP TABLE IF EXISTS customer;
DROP TABLE IF EXISTS stock;
CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30));
INSERT INTO customer VALUES (1, 'Ada', 'Oslo'), (2, 'Bob', 'Bergen'), (3, 'Cleo', 'Oslo'), (4, 'Dan', 'Tromso'),
  (5, 'Eve', 'Bergen'), (6, 'Finn', 'Oslo');
CREATE TABLE stock (item VARCHAR(20) PRIMARY KEY, qty INT NOT NULL);
INSERT INTO stock VALUES ('bolt', 10), ('nut', 5), ('screw', 7);
