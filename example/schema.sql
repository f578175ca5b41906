-- The example's one table, in the database that .ci/mariadb creates.
CREATE TABLE IF NOT EXISTS message (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(100) NOT NULL,
  content TEXT,
  created DATETIME NOT NULL
);
