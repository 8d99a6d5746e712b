CREATE TABLE IF NOT EXISTS npay_service_object_${mid} (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    sid INT NOT NULL,
    oid INT NOT NULL DEFAULT 0,
    emid INT NOT NULL DEFAULT 0,
    eid INT NOT NULL DEFAULT 0,
    col INT NOT NULL DEFAULT 1,
    date1 DATE,
    date2 DATE,
    comment TEXT,
    KEY cid (cid),
    KEY oid (oid)
);
