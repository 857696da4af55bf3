-- JsHnJsUtil on the Hainan service: the JsHnJsUtil sample with the template js2 and the service at
-- 127.0.0.1:8090 (tests point JSWRITEADDRESS at their own port). Visits are numbered yyyyMMdd…,
-- as the OP001 request reads its date from them. K003 (陈明) is on the rural scheme, found by his
-- medical card 4601000001 (by his identity number once 农合号 holds it); K005 (吴刚) has the
-- medical insurance (brlx '3').
RUNSCRIPT FROM 'src/test/resources/hn-data.sql';
INSERT INTO 打印模板表 (ID, MBLX, MODEL_PATH, PAPER_TYPE, PRINT_DIRECTION, PIC_PATH, IS_ENABLE, IS_DEFAULT)
  VALUES ('js2', 'jsms', '/report/jsms2.jasper', '1', '0', '/report/logo.png', '1', '0');
UPDATE 院内处方打印设置表 SET MBID = 'js2' WHERE CHOSCODE = 'H001';
UPDATE 医院参数综合设置 SET JSWRITEADDRESS = 'http://127.0.0.1:8090/hnjsservice' WHERE CHOSCODE = 'H001';
INSERT INTO 一卡通业务 (流水号, CHOSCODE, 卡编码, 卡类型, 卡状态, 病人类型, 病人姓名, 病人性别, 病人年龄, 健康档案标识符, 农合号,
  有效证件号码, 联系电话, 充值总金额, 农合结算金额, 医保结算金额, 医保个人账户, 已花费金额) VALUES
  ('K003', 'H001', '4601000000000003', '1', '1', '1', '陈明', '男', '46', 'JK003', '4601000001', '460100198003121017', '13800000003', 100, 0, 0, 0, 0),
  ('K005', 'H001', '4601000000000005', '1', '1', '3', '吴刚', '男', '36', 'JK005', '', '460100199011055018', '13800000005', 100, 0, 0, 0, 0);
INSERT INTO 门诊挂号登记表 (卡流水, 门诊号, CHOSCODE, 接诊医生, 就诊时间) VALUES
  ('K003', '20261201003', 'H001', 'doc01', SYSDATE), ('K005', '20261201005', 'H001', 'doc01', SYSDATE);
INSERT INTO 门诊医嘱疾病表 (CHOSCODE, 卡流水, 门诊号, ICD10, 疾病名称, 疾病类型, 医生, 科室) VALUES
  ('H001', 'K003', '20261201003', 'J06.900', '急性上呼吸道感染', '0', 'doc01', 'KS01'), ('H001', 'K005', '20261201005', 'K29.700', '胃炎', '0', 'doc01', 'KS01');
INSERT INTO 门诊医嘱西中成处方表 (处方号, CHOSCODE, 卡流水, 门诊号, 开单时间, 处方状态, 是否收费, 是否上报) VALUES
  ('CF003', 'H001', 'K003', '20261201003', SYSDATE, '0', '0', '0'), ('CF005', 'H001', 'K005', '20261201005', SYSDATE, '0', '0', '0');
INSERT INTO 门诊医嘱西中成处方明细表 (RKEY, 处方号, CHOSCODE, 编码, 名称, 规格, 数量, 单价, 金额, 天, 频次, 剂量, 用法, 处方医生, 是否执行, 发药状态, 是否收费) VALUES
  ('R501', 'CF003', 'H001', 'Y002', '布洛芬缓释胶囊', '0.3g*20粒', 1, 8, 8, 1, 'PC01', '0.3g', 'YF01', 'doc01', '0', '0', '0'),
  ('R701', 'CF005', 'H001', 'Y002', '布洛芬缓释胶囊', '0.3g*20粒', 1, 8, 8, 1, 'PC01', '0.3g', 'YF01', 'doc01', '0', '0', '0');
INSERT INTO 门诊医嘱辅助检查表 (处方号, CHOSCODE, 卡流水, 门诊号, 开单时间, 是否收费, 是否上报) VALUES
  ('JC003', 'H001', 'K003', '20261201003', SYSDATE, '0', '0'), ('JC005', 'H001', 'K005', '20261201005', SYSDATE, '0', '0');
INSERT INTO 门诊医嘱辅助检查明细表 (RKEY, 处方号, CHOSCODE, 编码, 名称, 数量, 单价, 金额, 处方医生, 检查科室, 检查状态, IS_DISCOUNTS, 是否收费) VALUES
  ('R601', 'JC003', 'H001', 'J001', '血常规', 1, 20, 20, 'doc01', 'KS03', '0', '0', '0'),
  ('R801', 'JC005', 'H001', 'J001', '血常规', 1, 20, 20, 'doc01', 'KS03', '0', '0', '0');
