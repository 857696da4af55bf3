-- Sample data for the village clinic (JsCunJsUtil), host example and tests: clinic C001 under H001, card
-- K101 of 张三 (on the gateway stand-in's file, 320100001), visit M101 with the exam JC101 (a blood count
-- and the big item DX01), the drug prescription CF101 and the herbal CF102 (3 doses), all unsettled.

-- Clinic, its user and invoices (state 0 unused)
INSERT INTO 医疗机构表 (CHOSCODE, CHOSNAME, PARENTHOSCODE, 智业机构编码, LICENCE) VALUES ('C001', '示例村卫生室', 'H001', 'ZYC001', 'LICC001');
INSERT INTO 科室表 (ID, CHOSCODE, 名称) VALUES ('CKS01', 'C001', '全科');
INSERT INTO 用户表 (USERACCOUNT, CHOSCODE, USERID, NAME, 所属科室) VALUES ('cun01', 'C001', 'U11', '村医生', 'CKS01');
INSERT INTO 统一购进门诊发票 (RKEY, CHOSCODE, 领用人, 发票号码, 发票状态) VALUES (1, 'C001', 'cun01', 'FP1001', '0'), (2, 'C001', 'cun01', 'FP1002', '0');

-- Card K101: 100.00 topped up; earlier spent: prescription CF100 15.00, a checkup 10.00, a card deposit hold 20.00
INSERT INTO 一卡通业务 (流水号, CHOSCODE, 卡编码, 卡类型, 卡状态, 病人类型, 病人姓名, 病人性别, 病人年龄, 充值总金额, 农合结算金额, 医保结算金额, 医保个人账户, 已花费金额)
  VALUES ('K101', 'C001', '3201000000000101', '1', '1', '2', '张三', '男', '45', 100, 0, 0, 0, 0);
INSERT INTO 门诊处方表 (处方号, CHOSCODE, 门诊号, 卡流水, 总金额, 是否打印) VALUES ('CF100', 'C001', 'M100', 'K101', 15, '1');
INSERT INTO 门诊处方明细表 (自动编码, CHOSCODE, 处方号, 编码, 数量, 价格, 金额) VALUES (9001, 'C001', 'CF100', 'Y102', 2, 7.5, 15);
INSERT INTO 一卡通花费流水 (卡流水, 卡编码, CHOSCODE, 类型, 花费金额, 门诊或住院) VALUES
  ('K101', '3201000000000101', 'C001', '体检费', 10, '体检'),
  ('K101', '3201000000000101', 'C001', '卡押金暂扣', 20, '门诊');

-- Visit M101
INSERT INTO 村门诊挂号登记表 (卡流水, 门诊号, CHOSCODE, 接诊医生, 就诊时间, 病人姓名, 病人性别, 病人年龄, 病人类型, 个人编码, 农合医疗证号, ICD10, 疾病名称, 接诊科室, 是否结算)
  VALUES ('K101', 'M101', 'C001', 'cun01', SYSDATE, '张三', '男', '45', '2', '32010000101', '320100001', 'J06.900', '急性上呼吸道感染', 'CKS01', '0');

-- Dictionaries of the parent H001: drugs, items (DX01 = Z001 + Z002), units, 农合 fee categories, special diseases
INSERT INTO 村药品字典 (SNO, CHOSCODE, 是否为国家基本药物, 农合编号, 农合名称, 剂型, 规格包装, 最小计价单位, 自付比例, 费用归类) VALUES
  ('Y101', 'H001', '1', 'NH-Y101', '阿莫西林胶囊', '胶囊', '0.25g*24粒', 'HL01', 0, '01'),
  ('Y102', 'H001', '1', 'NH-Y102', '布洛芬缓释胶囊', '胶囊', '0.3g*20粒', 'HL01', 0, '01'),
  ('Y103', 'H001', '0', 'NH-Y103', '甘草', '饮片', '饮片', 'HL03', 0, '02');
INSERT INTO 村项目表 (项目编码, CHOSCODE, 项目名称, 项目单位, 项目价格, 费用类别, 农合编码, 农合名称, MZZFBL) VALUES
  ('J101', 'H001', '血常规', 'HL02', 20, '05', 'NH-J101', '血常规', 0),
  ('Z001', 'H001', '静脉注射', 'HL02', 5, '06', 'NH-Z001', '静脉注射', 0),
  ('Z002', 'H001', '输液器', 'HL02', 3, '06', 'NH-Z002', '输液器', 0);
INSERT INTO 大诊疗项目表 (RKEY, CHOSCODE) VALUES ('DX01', 'H001');
INSERT INTO 大诊疗项目明细表 (大诊疗项目ID, 项目编码) VALUES ('DX01', 'Z001'), ('DX01', 'Z002');
INSERT INTO 字典表 (DICGRPID, DICID, DICDESC) VALUES ('HLDW', 'HL01', '盒'), ('HLDW', 'HL02', '次'), ('HLDW', 'HL03', '克');
INSERT INTO 农合费用类别表 (农合编码, 农合名称) VALUES ('01', '西药费'), ('02', '中草药费'), ('05', '检查费'), ('06', '治疗费');
INSERT INTO 农合特殊疾病表 (疾病编码, 疾病名称) VALUES ('I10', '高血压');

-- Stock: Y101 in two batches (1 and 10), Y102 5, Y103 100 g
INSERT INTO 库存药品 (CHOSCODE, 药品编号, 库存流水, 库存数量, 库存成本, 库存总额) VALUES
  ('C001', 'Y101', '101', 1, 10, 10), ('C001', 'Y101', '102', 10, 10, 100),
  ('C001', 'Y102', '103', 5, 6, 30), ('C001', 'Y103', '104', 100, 0.05, 5);

-- Exam JC101 (28.00): blood count 20.00 and DX01 once (5.00 + 3.00)
INSERT INTO 村门诊医嘱辅助检查表 (RKEY, CHOSCODE, 门诊号, 处方号, 金额, 开单医生, 开单科室, 开单时间, 执行状态)
  VALUES ('21', 'C001', 'M101', 'JC101', 28, 'cun01', 'CKS01', SYSDATE, '0');
INSERT INTO 村门诊医嘱辅助检查明细表 (CHOSCODE, 门诊号, 处方号, 主表RKEY, 是否大项目明细, 检查项目编码, 检查项目名称, 数量, 单位, 单价, 核算金额, 编码, 农合名称, 农合编码) VALUES
  ('C001', 'M101', 'JC101', '21', '0', 'J101', '血常规', 1, '次', 20, 20, 'J101', '血常规', 'NH-J101'),
  ('C001', 'M101', 'JC101', '21', '1', 'DX01', '输液治疗', 1, '次', 8, 8, '', '', '');

-- Drugs CF101 (33.00): Y101 2 boxes, Y102 1 box; herbal CF102: Y103 10 g a dose, 3 doses (3.00)
INSERT INTO 村门诊医嘱西中成处方表 (RKEY, CHOSCODE, 门诊号, 处方号, 处方类型, 开单医师, 开单科室, 开单时间, 发药状态, 处方状态, 总金额, 贴数) VALUES
  ('11', 'C001', 'M101', 'CF101', '1', 'cun01', 'CKS01', SYSDATE, '0', '0', 33, NULL),
  ('12', 'C001', 'M101', 'CF102', '2', 'cun01', 'CKS01', SYSDATE, '0', '1', 3, 3);
INSERT INTO 村门诊医嘱西中成处方明细表 (CHOSCODE, 门诊号, 处方号, 主表RKEY, 药品编码, 药品名称, 计价单位, 数量, 单价, 规格, 核算金额, 农合名称, 农合编码, 剂型) VALUES
  ('C001', 'M101', 'CF101', '11', 'Y101', '阿莫西林胶囊', '盒', 2, 12.5, '0.25g*24粒', 25, '阿莫西林胶囊', 'NH-Y101', '胶囊'),
  ('C001', 'M101', 'CF101', '11', 'Y102', '布洛芬缓释胶囊', '盒', 1, 8, '0.3g*20粒', 8, '布洛芬缓释胶囊', 'NH-Y102', '胶囊'),
  ('C001', 'M101', 'CF102', '12', 'Y103', '甘草', '克', 10, 0.1, '饮片', 1, '甘草', 'NH-Y103', '饮片');
