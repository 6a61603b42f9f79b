-- jobconfig: one row a job; every other setting of a job goes in config_para's JSON
create table if not exists jobconfig (
  jobname varchar(100) not null primary key,
  config_para text,
  lastexectime datetime,
  lastbiztime datetime,
  lastbizutctime bigint
);
