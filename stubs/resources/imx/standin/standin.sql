-- The stand-in's own part of the back-office database: its sequences and tables, and the PL/SQL
-- packages that the library calls, as Java functions of imx.standin.

CREATE SEQUENCE newref_seq;

CREATE SCHEMA newref;
CREATE ALIAS newref.f_get_new_reference FOR "imx.standin.Newref.f_get_new_reference";
