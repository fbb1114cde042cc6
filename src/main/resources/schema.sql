-- Tables of the dbimport, dbexport and dbimportucp commands (PostgreSQL).

-- Certificate files by common name (dbimport, dbexport).
create table certificates (
    cn varchar(255) primary key,
    certificate bytea not null,
    istrusted boolean not null,
    isvisible boolean not null
);

-- Certificate paths of users by subject DN (dbimportucp).
create table usercertificates (
    dn varchar(1024) primary key,
    certificate bytea not null,
    istrusted boolean not null,
    isvisible boolean not null
);
