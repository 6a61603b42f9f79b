-- Tables of the master-data dictionary stand-in (stubs/com/calnotor/ocp/common/dict/DictService.java),
-- on the config data source.
create table if not exists mdm_dict (
  ent_id bigint not null,
  mdmtype varchar(50) not null,
  jygs varchar(50) not null,
  code varchar(100) not null,
  name varchar(200),
  primary key (ent_id, mdmtype, jygs, code)
);
create table if not exists mdm_level (
  ent_id bigint not null,
  mdmtype varchar(50) not null,
  jygs varchar(50) not null,
  code varchar(100) not null,
  levelcol varchar(50) not null,
  levelcode varchar(100),
  primary key (ent_id, mdmtype, jygs, code, levelcol)
);
