-- Tables the service layer's native SQL reads besides its entities' tables (applied at start)
CREATE TABLE IF NOT EXISTS vmo_workflow (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS vmo_policy (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS vmo_configitem (id VARCHAR(255) PRIMARY KEY, itemvalue VARCHAR(255));
