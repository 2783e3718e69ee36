-- Tables that Back end reads, with just the columns its code uses.
-- Each section names the database it belongs to; one local database may hold them all.

-- Config database (SCIM): where each tenant's database is.
-- The config database lists itself as tenant -1.
CREATE TABLE IF NOT EXISTS dbaccess (
  dbAccessId INT PRIMARY KEY,
  masterURI VARCHAR(255) NOT NULL,
  backupURI VARCHAR(255),
  dbUsername VARCHAR(64),
  dbPassword VARCHAR(64),
  maxActive INT NOT NULL DEFAULT 10,
  maxIdle INT NOT NULL DEFAULT 10,
  initialSize INT NOT NULL DEFAULT 1,
  maxWait INT NOT NULL DEFAULT 30000,
  minIdle INT NOT NULL DEFAULT 1,
  useWrite INT NOT NULL DEFAULT 0,
  useRead INT NOT NULL DEFAULT 0,
  useReports INT NOT NULL DEFAULT 0,
  masterLocation VARCHAR(64),
  removeAbandonedTimeout INT NOT NULL DEFAULT 60
);

CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT PRIMARY KEY,
  dbAccessId INT NOT NULL,
  name VARCHAR(255),
  five9domainid BIGINT,
  five9partitionid BIGINT,
  five9accountid BIGINT
);

-- A tenant's database: the alive flag that Main.checkConnection reads.
CREATE TABLE IF NOT EXISTS dbalive (
  id VARCHAR(64) PRIMARY KEY,
  alive INT NOT NULL
);

-- Main VCC database: the tenants' domains, hosts and database servers
-- (Five9DBHostInfoManager.VCC_TENANTS_QUERY) and their CRM data (VccDBQuery).
CREATE TABLE IF NOT EXISTS account (id BIGINT PRIMARY KEY, contact_fk BIGINT);
CREATE TABLE IF NOT EXISTS contact (id BIGINT PRIMARY KEY, email VARCHAR(255));
CREATE TABLE IF NOT EXISTS extents (account_fk BIGINT NOT NULL, flags BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS tenant (id BIGINT PRIMARY KEY, account_fk BIGINT, db_name VARCHAR(64), ds_name VARCHAR(64));
CREATE TABLE IF NOT EXISTS domain (id BIGINT PRIMARY KEY, name VARCHAR(255), domain_host_fk BIGINT, bkp_domain_host_fk BIGINT);
CREATE TABLE IF NOT EXISTS partition_domains (partition_fk BIGINT NOT NULL, domain_fk BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS provider (id BIGINT PRIMARY KEY, name VARCHAR(255), data_center_fk BIGINT);
CREATE TABLE IF NOT EXISTS host (id BIGINT PRIMARY KEY, name VARCHAR(255), provider_fk BIGINT);
CREATE TABLE IF NOT EXISTS domain_host (id BIGINT PRIMARY KEY, host_fk BIGINT);
CREATE TABLE IF NOT EXISTS ha_operation_types (ordinal INT PRIMARY KEY, name VARCHAR(64));
CREATE TABLE IF NOT EXISTS ha_operations (id BIGINT PRIMARY KEY, ha_operation_type_fk INT, timestamp_ms BIGINT);
CREATE TABLE IF NOT EXISTS ha_operation_domains (operation_fk BIGINT NOT NULL, domain_fk BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS db_server (id BIGINT PRIMARY KEY, host VARCHAR(255), port INT, data_center_fk BIGINT);
CREATE TABLE IF NOT EXISTS primary_db_server (db_server_fk BIGINT, backup_db_server_fk BIGINT, high_availability INT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS data_source (name VARCHAR(64) PRIMARY KEY, primary_db_server_fk BIGINT);
CREATE TABLE IF NOT EXISTS crm_field_info (type INT PRIMARY KEY, name VARCHAR(64), data_type INT);
-- The model of each partition's table: CREATE TABLE partition_5_crm_data LIKE partition_N_crm_data
CREATE TABLE IF NOT EXISTS partition_N_crm_data (crm_fk BIGINT NOT NULL, type INT NOT NULL, data VARCHAR(255));
