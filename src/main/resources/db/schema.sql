-- The project's own table: the numbers of the agricultural-product deduction bills (entity til_jxdk_ncpjsdk_bill).
create table if not exists t_til_jxdk_ncpjsdk (
    fid bigint not null primary key,
    fnumber varchar(80)
);
comment on table t_til_jxdk_ncpjsdk is 'til_jxdk_ncpjsdk_bill';
