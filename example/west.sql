-- The WEST example database: orders of the east customers and the stock of the west store.
DROP TABLE IF EXISTS orders;
DROP TABLE IF EXISTS stock;
CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT NOT NULL, product VARCHAR(20) NOT NULL, qty INT NOT NULL);
INSERT INTO orders VALUES (101, 1, 'bolt', 4), (102, 1, 'nut', 2), (103, 2, 'screw', 1), (104, 3, 'bolt', 6),
  (105, 3, 'nail', 3), (106, 5, 'nut', 8);
CREATE TABLE stock (item VARCHAR(20) PRIMARY KEY, qty INT NOT NULL);
INSERT INTO stock VALUES ('bolt', 3), ('nail', 8), ('screw', 1);
