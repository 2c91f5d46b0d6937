package pt.ib.ibdocs
