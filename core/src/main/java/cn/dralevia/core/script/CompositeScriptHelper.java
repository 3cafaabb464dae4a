package cn.dralevia.core.script;

import cn.dralevia.core.util.StrUtil;

import javax.script.Bindings;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Evaluates Spring expressions (SpEL). The bindings are the root object, so a bound value is read
 * by its bare name ("code == 'admin'"), and they are also the variables ("#code").
 */
@Getter
@Setter
public class CompositeScriptHelper implements ScriptHelper {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private Bindings bindings;

    public CompositeScriptHelper(ScriptBindings bindings) {
        this.bindings = bindings;
    }

    @Override
    public Object eval(String expr) {
        return evaluate(expr, bindings, bindings);
    }

    @Override
    public Object eval(String expr, Bindings context) throws Exception {
        return evaluate(expr, context, context);
    }

    /**
     * Evaluates call on obj, for example "getName()"; the bindings are the variables.
     */
    @Override
    public Object call(Object obj, String call) {
        return evaluate(call, obj, bindings);
    }

    /**
     * A blank expression holds; otherwise the expression must give true.
     */
    @Override
    public boolean test(String expr) {
        return StrUtil.isBlank(expr) || Boolean.TRUE.equals(eval(expr));
    }

    private Object evaluate(String expr, Object root, Bindings variables) {
        StandardEvaluationContext context = new StandardEvaluationContext(root);
        context.addPropertyAccessor(new MapAccessor());
        context.setVariables(variables);
        return PARSER.parseExpression(expr).getValue(context);
    }
}
