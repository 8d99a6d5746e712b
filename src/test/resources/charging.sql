-- The charging tests' data (after TestDatabase.reset): a tree of every calculate mode and cost node, and contracts that
-- use them. Set 1 (modes, April and May 2026): cid 1 all modes, 2 suspended 06-10.04, 3 year/advance, 5 advance with an
-- end and no start, 6 without the module, 7 an unpriced service. Set 2 (costs, April): cid 4 tariff from 11.04, 10 costs.
-- Set 3 (beans, June): cid 20 and its sub contract 21.
DELETE FROM service;
DELETE FROM contract;
UPDATE module SET config=CONCAT_WS('\n', 'service.set.1.title=Modes', 'service.set.1.sids=11,12,13,14,15,16,17,18,19',
 'service.set.2.title=Costs', 'service.set.2.sids=21,22,23,24,25,26,27,28,29,30,31,32,33', 'service.set.3.title=Beans', 'service.set.3.sids=41,42,43,44,45,46,47,48,49',
 'module.account.1.class=seltevo.billing.server.npay.bean.KernelAccount', 'module.account.1.mid=0', 'module.account.1.title=Kernel', 'module.account.1.sids=99',
 'module.account.2.class=seltevo.billing.server.npay.bean.DialUpModuleAccount', 'module.account.2.mid=4', 'module.account.2.title=DialUp', 'module.account.2.sids=7',
 'module.account.3.class=seltevo.billing.server.npay.bean.PhoneModuleAccount', 'module.account.3.mid=5', 'module.account.3.title=Phone', 'module.account.3.sids=7',
 'module.account.4.class=seltevo.billing.server.npay.bean.VoipModuleAccount', 'module.account.4.mid=6', 'module.account.4.title=Voip',
 'module.amount.1.class=seltevo.billing.server.npay.bean.IPNModuleAmount', 'module.amount.1.mid=2', 'module.amount.1.title=IPN', 'module.amount.1.sids=5',
 'module.amount.2.class=seltevo.billing.server.npay.bean.DialUpModuleAmount', 'module.amount.2.mid=4', 'module.amount.2.title=DialUp', 'module.amount.2.sids=7',
 'module.amount.3.class=seltevo.billing.server.npay.bean.PhoneModuleAmount', 'module.amount.3.mid=5', 'module.amount.3.title=Phone', 'module.amount.3.sids=7',
 'module.amount.4.class=seltevo.billing.server.npay.bean.VoipModuleAmount', 'module.amount.4.mid=6', 'module.amount.4.title=Voip', 'module.amount.4.sids=7',
 'module.quantity.1.class=seltevo.billing.server.npay.bean.CallModuleQuantity', 'module.quantity.1.mid=3', 'module.quantity.1.sids=29,30',
 'module.quantity.2.class=seltevo.billing.server.npay.bean.PhoneModuleQuantity', 'module.quantity.2.mid=5', 'module.quantity.2.sids=47',
 'module.quantity.3.class=seltevo.billing.server.npay.bean.PhoneSubModuleQuantity', 'module.quantity.3.mid=5', 'module.quantity.3.sids=48',
 'wrap.service.4=11:18', 'service.no.suspend.4=17,18') WHERE id=1;
INSERT INTO service (id, mid, title) VALUES (11,1,'s'),(12,1,'s'),(13,1,'s'),(14,1,'s'),(15,1,'s'),(16,1,'s'),(17,1,'s'),(18,1,'s'),(19,1,'s'),
 (21,1,'s'),(22,1,'s'),(23,1,'s'),(24,1,'s'),(25,1,'s'),(26,1,'s'),(27,1,'s'),(28,1,'s'),(29,1,'s'),(30,1,'s'),(31,1,'s'),(32,1,'s'),(33,1,'s'),
 (41,1,'s'),(42,1,'s'),(43,1,'s'),(44,1,'s'),(45,1,'s'),(46,1,'s'),(47,1,'s'),(48,1,'s'),(49,1,'s'),(99,2,'s');
INSERT INTO contract (id, title, gr, scid, sub_mode) VALUES (1,'c',1,0,0),(2,'c',1,0,0),(3,'c',1,0,0),(4,'c',1,0,0),(5,'c',1,0,0),(6,'c',1,0,0),
 (7,'c',1,0,0),(10,'c',2,0,0),(20,'c',4,-1,0),(21,'c',4,20,1);
INSERT INTO contract_module (cid, mid) VALUES (1,1),(2,1),(3,1),(4,1),(5,1),(7,1),(10,1),(20,1),(21,1);
INSERT INTO contract_tariff (cid, tpid, date1) VALUES (1,1,'2025-01-01'),(2,1,'2025-01-01'),(3,1,'2025-01-01'),(4,1,'2026-04-11'),(5,1,'2025-01-01'),
 (6,1,'2025-01-01'),(7,1,'2025-01-01'),(10,1,'2025-01-01'),(20,1,'2025-01-01'),(21,1,'2025-01-01');
INSERT INTO contract_status_suspend (mid, status) VALUES (1,4);
INSERT INTO contract_status (cid, status, date1, date2) VALUES (2,4,'2026-04-06','2026-04-10');
INSERT INTO module_tariff_tree (id, tpid, mid) VALUES (1,1,1);
INSERT INTO mtree_node (id, mtree_id, parent_node, pos, type, data) VALUES (1,1,0,0,'Main',''),
 (10,1,1,1,'MonthCalculateMode','sid=11\nmode=month'),(11,1,10,0,'MonthModeCost','cost=300\ntype=1'),
 (12,1,1,2,'DayCalculateMode','sid=12\nmode=day\ntype=0'),(13,1,12,0,'DayModeCost','cost=10\ntype=0'),
 (14,1,1,3,'DayCalculateMode','sid=13\nmode=day\ntype=1'),(15,1,14,0,'DayModeCost','cost=10\ntype=0'),
 (16,1,1,4,'YearCalculateMode','sid=14\nmode=year'),(17,1,16,0,'YearModeCost','cost=1200'),
 (18,1,1,5,'AdvanceCalculateMode','sid=15\nmode=advance'),(19,1,18,0,'DayModeCost','cost=5\ntype=0'),
 (20,1,1,6,'QuarterCalculateMode','sid=16\nmode=quarter'),(21,1,20,0,'MonthModeCost','cost=900\ntype=0'),
 (22,1,1,7,'MonthCalculateMode','sid=17\nmode=month'),(23,1,22,0,'MonthModeCost','cost=300\ntype=1'),
 (24,1,1,8,'MonthCalculateMode','sid=18\nmode=month'),(25,1,24,0,'MonthModeCost','cost=60\ntype=1'),
 (30,1,1,20,'MonthCalculateMode','sid=21\nmode=month'),(31,1,30,0,'MonthAddModeCost','cost=200\ntype=0\naccount=1'),
 (32,1,1,21,'YearCalculateMode','sid=22\nmode=year'),(33,1,32,0,'YearAddModeCost','cost=1200\naccount=1'),
 (34,1,1,22,'MonthCalculateMode','sid=23\nmode=month'),(35,1,34,0,'AccountRange','account=1\nfrom=100\nto=300'),(36,1,35,0,'MonthModeCost','cost=600\ntype=2'),
 (37,1,1,23,'MonthCalculateMode','sid=24\nmode=month'),(38,1,37,0,'AmountRange','amount=1\ntype=2\nfrom=0\nto=1000'),(39,1,38,0,'MonthModeCost','cost=100\ntype=2'),
 (40,1,1,24,'MonthCalculateMode','sid=25\nmode=month'),(41,1,40,0,'AmountRange','amount=1\ntype=2\nfrom=0\nto=1000'),(42,1,41,0,'MonthModeCost','cost=100\ntype=3'),
 (43,1,1,25,'MonthCalculateMode','sid=26\nmode=month'),(44,1,43,0,'MonthModeCost','cost=600\ntype=4'),
 (45,1,1,26,'DayCalculateMode','sid=27\nmode=day\ntype=0'),(46,1,45,0,'DayModeCost','cost=300\ntype=1'),
 (47,1,1,27,'MonthCalculateMode','sid=28\nmode=month'),(48,1,47,0,'Option','option=5\nadd=0\nmode=1'),(49,1,48,0,'MonthModeCost','cost=100\ntype=0'),
 (50,1,1,28,'MonthCalculateMode','sid=29\nmode=month'),(51,1,50,0,'MonthModeCost','cost=50\ntype=0'),
 (52,1,1,29,'DayCalculateMode','sid=30\nmode=day\ntype=0'),(53,1,52,0,'DayModeCost','cost=1\ntype=0'),
 (54,1,1,30,'Config','name=Debt\nconfig=debt.add=5{str_b}debt.mode=1'),(55,1,54,0,'MonthCalculateMode','sid=31\nmode=month'),(56,1,55,0,'MonthModeCost','cost=10\ntype=0'),
 (57,1,1,31,'MonthCalculateMode','sid=32\nmode=month'),(58,1,57,0,'AccountRange','account=1\nfrom=0\nto=0'),(59,1,58,0,'MonthModeCost','cost=600\ntype=2'),
 (83,1,1,32,'MonthCalculateMode','sid=33\nmode=month'),(84,1,83,0,'AccountRange','account=1\nfrom=0\nto=0'),(85,1,84,0,'MonthModeCost','cost=600\ntype=3'),
 (60,1,1,40,'MonthCalculateMode','sid=41\nmode=month'),(61,1,60,0,'MonthAddModeCost','cost=1000\naccount=2'),
 (62,1,1,41,'MonthCalculateMode','sid=42\nmode=month'),(63,1,62,0,'MonthAddModeCost','cost=1000\naccount=3'),
 (64,1,1,42,'MonthCalculateMode','sid=43\nmode=month'),(65,1,64,0,'MonthAddModeCost','cost=1000\naccount=4'),
 (66,1,1,43,'MonthCalculateMode','sid=44\nmode=month'),(67,1,66,0,'AmountRange','amount=2\ntype=0\nfrom=0\nto=1000'),(68,1,67,0,'MonthModeCost','cost=100\ntype=2'),
 (69,1,1,44,'MonthCalculateMode','sid=45\nmode=month'),(70,1,69,0,'AmountRange','amount=3\ntype=5\nfrom=0\nto=20'),(71,1,70,0,'MonthModeCost','cost=100\ntype=2'),
 (72,1,1,45,'MonthCalculateMode','sid=46\nmode=month'),(73,1,72,0,'AmountRange','amount=4\ntype=0\nfrom=0\nto=1000'),(74,1,73,0,'MonthModeCost','cost=100\ntype=2'),
 (75,1,1,46,'MonthCalculateMode','sid=47\nmode=month'),(76,1,75,0,'MonthModeCost','cost=10\ntype=0'),
 (77,1,1,47,'MonthCalculateMode','sid=48\nmode=month'),(78,1,77,0,'MonthModeCost','cost=10\ntype=0'),
 (79,1,1,48,'DayCalculateMode','sid=49\nmode=day\ntype=0'),(80,1,79,0,'AmountRange','amount=2\ntype=0\nfrom=100\nto=0'),(81,1,80,0,'DayModeCost','cost=10\ntype=0'),
 (82,1,79,1,'DayModeCost','cost=0\ntype=0');
INSERT INTO npay_service_object_1 (cid, sid, col, date1, date2) VALUES
 (1,11,1,'2026-04-11',NULL),(1,12,2,'2026-03-01','2026-04-20'),(1,13,1,'2026-01-01',NULL),(1,14,1,'2025-04-10',NULL),(1,15,1,'2026-04-21',NULL),
 (1,16,1,'2026-01-01',NULL),(2,11,1,NULL,NULL),(2,12,1,NULL,NULL),(2,17,1,NULL,NULL),(3,15,1,'2026-04-21','2026-05-10'),(3,14,1,'2025-03-10',NULL),
 (4,26,1,'2026-04-21',NULL),(4,32,1,NULL,NULL),(4,33,1,NULL,NULL),(5,15,1,NULL,'2026-04-20'),(6,11,1,NULL,NULL),(7,19,1,NULL,NULL),
 (10,21,1,NULL,NULL),(10,22,1,'2025-04-15',NULL),(10,23,1,NULL,NULL),(10,24,1,NULL,NULL),(10,25,1,'2026-04-21',NULL),(10,27,1,'2026-04-01','2026-04-10'),
 (10,28,1,NULL,'2026-04-20'),(10,29,1,NULL,NULL),(10,30,1,NULL,NULL),(10,31,1,NULL,NULL),
 (20,41,1,NULL,NULL),(20,42,1,NULL,NULL),(20,43,1,NULL,NULL),(20,44,1,NULL,NULL),(20,45,1,NULL,NULL),(20,46,1,NULL,NULL),(20,47,1,NULL,NULL),
 (21,48,1,NULL,NULL),(20,49,1,NULL,NULL);
INSERT INTO contract_account (cid, yy, mm, sid, summa) VALUES (1,2026,4,11,999),(10,2026,4,99,150);
INSERT INTO contract_tariff_option (cid, option_id, time_from) VALUES (10,5,'2026-04-11 00:00:00');
CREATE TABLE ipn_contract_data_2_202604 (cid INT, dt DATE, sid INT, amount BIGINT);
INSERT INTO ipn_contract_data_2_202604 VALUES (10,'2026-04-05',5,104857600),(10,'2026-04-25',5,838860800);
CREATE TABLE user_login_3 (cid INT, date1 DATE, date2 DATE);
INSERT INTO user_login_3 VALUES (10,'2026-01-01',NULL),(10,'2026-04-01','2026-04-10'),(10,'2026-04-15',NULL);
CREATE TABLE user_login_4 (id INT, cid INT);
INSERT INTO user_login_4 VALUES (1,20);
CREATE TABLE log_session_4_202606 (id INT, lid INT, session_start DATETIME);
INSERT INTO log_session_4_202606 VALUES (1,1,'2026-06-03 10:00'),(2,1,'2026-06-20 10:00'),(3,1,'2026-06-21 10:00');
CREATE TABLE session_account_4_202606 (session_id INT, sid INT, summa DECIMAL(15,5));
INSERT INTO session_account_4_202606 VALUES (1,7,120.50),(2,7,79.50),(3,8,1000);
CREATE TABLE session_detail_4_202606 (cid INT, dtime DATETIME, sid INT, amount BIGINT);
INSERT INTO session_detail_4_202606 VALUES (20,'2026-06-02 10:00',7,100),(20,'2026-06-29 23:00',7,150),(20,'2026-06-15 10:00',8,5000);
CREATE TABLE log_session_5_202606 (cid INT, session_start DATETIME, hour DATETIME, sid INT, cost DECIMAL(15,5), round_session_time INT);
INSERT INTO log_session_5_202606 VALUES (20,'2026-06-05 10:00','2026-06-05 10:00',7,100,200),(20,'2026-06-25 10:00','2026-06-25 10:00',7,200,400),
 (20,'2026-06-26 10:00','2026-06-26 10:00',8,999,999);
CREATE TABLE log_session_6_202606 (cid INT, session_start DATETIME, sid INT, session_cost DECIMAL(15,5), round_session_time INT);
INSERT INTO log_session_6_202606 VALUES (20,'2026-06-10 10:00',7,150,100),(20,'2026-06-11 10:00',7,250,200);
CREATE TABLE phone_client_item_5 (cid INT, date1 DATE, date2 DATE, type INT);
INSERT INTO phone_client_item_5 VALUES (20,'2026-01-01',NULL,1),(20,'2026-06-10',NULL,1),(20,'2026-01-01',NULL,2),(21,'2026-06-01',NULL,1),
 (20,'2026-01-01','2026-06-15',1);
