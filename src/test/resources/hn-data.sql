-- JsHnJsUtil sample: the HisJsUtil sample, the Jiangsu template js0 switched on (IS_ENABLE '0'),
-- K001 (张三) on the Jiangsu scheme, and the self-pay card K002 (李四) with visit M002.
RUNSCRIPT FROM 'src/test/resources/his-data.sql';
UPDATE 院内处方打印设置表 SET IS_ENABLE = '0' WHERE CHOSCODE = 'H001';
UPDATE 一卡通业务 SET 农合号 = '320100001' WHERE 流水号 = 'K001';
INSERT INTO 统一购进门诊发票 (RKEY, CHOSCODE, 领用人, 发票号码, 发票状态) VALUES (1, 'H001', 'sfy01', 'FP0001', '0'), (2, 'H001', 'sfy01', 'FP0002', '0');
UPDATE 库存药品 SET 零售单价 = 12.5 WHERE 药品编号 = 'Y001';
UPDATE 库存药品 SET 库存数量 = 10 WHERE 药品编号 = 'Y002';
INSERT INTO 一卡通业务 (流水号, CHOSCODE, 卡编码, 卡类型, 卡状态, 病人类型, 病人姓名, 病人性别, 病人年龄, 健康档案标识符, 农合号,
  充值总金额, 农合结算金额, 医保结算金额, 医保个人账户, 已花费金额)
  VALUES ('K002', 'H001', '3201000000000002', '1', '1', '0', '李四', '女', '38', 'JK002', '320100001', 100, 0, 0, 0, 0);
INSERT INTO 门诊挂号登记表 (卡流水, 门诊号, CHOSCODE, 接诊医生, 就诊时间) VALUES ('K002', 'M002', 'H001', 'doc01', SYSDATE);
INSERT INTO 门诊医嘱疾病表 (CHOSCODE, 卡流水, 门诊号, ICD10, 疾病名称, 疾病类型) VALUES ('H001', 'K002', 'M002', 'K29.700', '胃炎', '0');
INSERT INTO 门诊医嘱西中成处方表 (处方号, CHOSCODE, 卡流水, 门诊号, 开单时间, 处方状态, 是否收费, 是否上报)
  VALUES ('CF002', 'H001', 'K002', 'M002', SYSDATE, '0', '0', '0');
INSERT INTO 门诊医嘱西中成处方明细表 (RKEY, 处方号, CHOSCODE, 编码, 名称, 规格, 数量, 单价, 金额, 天, 频次, 剂量, 用法, 处方医生, 是否执行, 发药状态, 是否收费)
  VALUES ('R301', 'CF002', 'H001', 'Y002', '布洛芬缓释胶囊', '0.3g*20粒', 2, 8, 16, 2, 'PC01', '0.3g', 'YF01', 'doc01', '0', '0', '0');
INSERT INTO 门诊医嘱科室记账表 (RKEY, 处方号, CHOSCODE, 卡流水, 门诊号, 登记时间, 项目代码, 项目名称, 数量, 单价, 金额, 处方医生, 是否收费, 是否上报)
  VALUES ('R401', 'KJ002', 'H001', 'K002', 'M002', SYSDATE, 'Z001', '静脉注射', 2, 5, 10, 'doc01', '0', '0');
INSERT INTO 统一购进门诊发票 (RKEY, CHOSCODE, 领用人, 发票号码, 发票状态) VALUES (3, 'H001', 'app01', 'FP0101', '0');
