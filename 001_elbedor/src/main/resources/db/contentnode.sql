-- Schema of the content server database node_db (MariaDB).

-- key/value settings of the installation
CREATE TABLE IF NOT EXISTS nodesetup (
	name VARCHAR(255) NOT NULL,
	intvalue INT NOT NULL DEFAULT 0,
	textvalue TEXT,
	PRIMARY KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
